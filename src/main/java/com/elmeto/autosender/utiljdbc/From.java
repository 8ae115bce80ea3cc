/*
 * Adds a table to a Select. It renders the select text, FROM and the table in double quotes unless
 * already quoted, and where continues to Where.
 */
package com.elmeto.autosender.utiljdbc;

public class From implements ComesBeforeWhere {
	protected final Select select;
	protected final String table;
	
	public From(Select select, String table) {
		this.select = select;
		this.table = table;
	}
	
	public Where where(Cond cond) {
		return new Where(this, cond);
	}
	
	@Override
	public String toString() {
		String t = table.startsWith("\"") ? table : "\""+table+"\"";
		return
			select +
			" FROM " +
			t;
	}
}
