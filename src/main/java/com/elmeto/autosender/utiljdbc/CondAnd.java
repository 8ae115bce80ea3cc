/*
 * Joins the text of two conditions with AND and adds no parentheses around either side.
 */
package com.elmeto.autosender.utiljdbc;

public class CondAnd extends Cond {
	public final Cond first;
	public final Cond second;

	public CondAnd(Cond first, Cond second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public String toString() {
		return first + " AND " + second;
	}
}
