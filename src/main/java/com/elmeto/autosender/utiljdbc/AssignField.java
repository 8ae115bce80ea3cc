/*
 * Renders one column assignment as the column name in double quotes, unless already quoted, then
 * "=" and the raw value.
 */
package com.elmeto.autosender.utiljdbc;

public class AssignField extends Assignment {
	public final String field;
	public final String value;
	
	public AssignField(String field, String value) {
		this.field = field;
		this.value = value;
	}
	public String toString() {
		String f = field.startsWith("\"") ? field : "\""+field+"\"";
		return
			f +
			"=" +
			value;
	}
}
