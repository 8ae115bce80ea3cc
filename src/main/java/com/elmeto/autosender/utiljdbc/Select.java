/*
 * Starts a SELECT chain from one or more column names. from adds the table and returns a From,
 * which renders this text first.
 */
package com.elmeto.autosender.utiljdbc;

import com.elmeto.autosender.Utilities;

import java.util.LinkedList;
import java.util.List;

public class Select {
	private final String[] fields;

	public Select(String[] fields) {
		this.fields = fields;
	}

	public Select(String field) {
		fields = new String[] { field };
	}
	
	public From from(String table) {
		return new From(this, table);
	}
	
	@Override
	public String toString() {
		List<String> quotedFields_ = new LinkedList<String>();
		// Entries that Utilities.isNotEmpty rejects are skipped. Names starting with a quote or *
		// are kept as they are and others are quoted, so {"id", "*"} renders as SELECT "id", *.
		for (int i = 0; i < fields.length; i++)
			if (Utilities.isNotEmpty(fields[i])) {
			if (fields[i].startsWith("\""))
				quotedFields_.add(fields[i]);
			else if (fields[i].startsWith("*"))
				quotedFields_.add(fields[i]);
			else
				quotedFields_.add("\""+fields[i]+"\"");
			}
		String[] quotedFields = quotedFields_.toArray(new String[] {});
		return
			"SELECT " +
			Utilities.join(quotedFields, ", ");
	}
}
