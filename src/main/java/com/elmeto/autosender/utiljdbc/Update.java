/*
 * Starts an UPDATE chain. It renders UPDATE with the table quoted unless already quoted, and set
 * attaches the assignments.
 */
package com.elmeto.autosender.utiljdbc;

public class Update {
	public final String table;
	
	public Update(String table) {
		this.table = table;
	}
	
	public Set set(Assignment assignment) {
		return new Set(this, assignment);
	}
	
	@Override
	public String toString() {
		String t = table.startsWith("\"") ? table : "\""+table+"\"";
		return
			"UPDATE " +
			t;
	}
}
