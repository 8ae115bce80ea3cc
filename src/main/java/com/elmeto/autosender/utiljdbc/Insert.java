/*
 * Starts an INSERT chain for one table. It renders INSERT INTO with the table quoted unless
 * already quoted, and fields moves on to Fields.
 */
package com.elmeto.autosender.utiljdbc;

public class Insert {
	public final String table;
	
	public Insert(String table) {
		this.table = table;
	}
	
	public Fields fields(String field) {
		return new Fields(this, new String[] {field});
	}
	public Fields fields(String[] fields) {
		return new Fields(this, fields);
	}
	@Override
	public String toString() {
		String t = table.startsWith("\"") ? table : "\""+table+"\"";
		return
			"INSERT INTO " +
			t;
	}
}
