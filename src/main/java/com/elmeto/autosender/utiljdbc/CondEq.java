/*
 * An equality condition rendered as the quoted field, "=", and the value text unchanged.
 */
package com.elmeto.autosender.utiljdbc;

public class CondEq extends Cond {
	public final String field;
	public final String value;

	public CondEq(String field, String value) {
		this.field = field;
		this.value = value;
	}
	
	@Override
	public String toString() {
		// For example, field name with value 5 gives "name"=5.
		String f = field.startsWith("\"") ? field : "\""+field+"\"";
		return
			f +
			"=" +
			value
		;
	}
}
