/*
 * Chaining and on a single assignment starts an AssignList holding both.
 */
package com.elmeto.autosender.utiljdbc;

public abstract class Assignment {
	public Assignment and(String field, String value) {
		return new AssignList(this, new AssignField(field, value));
	}
}
