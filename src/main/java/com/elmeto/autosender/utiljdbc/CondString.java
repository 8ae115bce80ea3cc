/*
 * Wraps a condition string that Where emits verbatim after WHERE.
 */
package com.elmeto.autosender.utiljdbc;

public class CondString extends Cond {
	public final String condition;
	
	public CondString(String condition) {
		this.condition = condition;
	}
	@Override
	public String toString() {
		return condition;
	}
}
