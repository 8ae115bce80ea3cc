/*
 * Ends an INSERT chain by appending VALUES and the given value strings in parentheses, joined by
 * commas, to the Fields text.
 */
package com.elmeto.autosender.utiljdbc;

import com.elmeto.autosender.Utilities;

public class Values {
	public final Fields fields;
	public final String[] values;

	public Values(Fields fields, final String[] values) {
		this.fields = fields;
		this.values = values;
	}
	
  @Override
	public String toString() {
		return
			fields +
			" VALUES (" +
			Utilities.join(values, ",") +  // no quotes
			")"
		;
	}	
}
