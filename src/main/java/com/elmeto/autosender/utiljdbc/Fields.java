/*
 * Holds an Insert and its column names. values continues the chain to Values, and rendering
 * appends the columns in parentheses after the Insert's text.
 */
package com.elmeto.autosender.utiljdbc;

import com.elmeto.autosender.Utilities;

public class Fields {
	public final Insert insert;
	public final String[] fields;
	
	public Fields(Insert insert, final String[] fields) {
		this.insert = insert;
		this.fields = fields;
	}
	
	public Values values(String value) {
		return new Values(this, new String[] {value});
	}	
	
	public Values values(String[] values) {
		return new Values(this, values);
	}
	
	@Override
	public String toString() {
		String[] quotedFields = new String[fields.length];
		// Names starting with a quote or * stay as they are and others get quoted, so a and b give
		// ("a","b").
		for (int i = 0; i < quotedFields.length; i++)
			if (fields[i].startsWith("\""))
				quotedFields[i] = fields[i];
			else if (fields[i].startsWith("*"))
				quotedFields[i] = fields[i];
			else
				quotedFields[i] = "\""+fields[i]+"\"";
		return
			insert +
			" (" +
			Utilities.join(quotedFields, ",") +
			")"
		;
	}	
}
