/*
 * Base type for conditions; Eq builds one rendered by CondEq.
 */
package com.elmeto.autosender.utiljdbc;

public class Cond {
	public static Cond Eq(String field, String value) {
		return new CondEq(field, value);
	}
}
