/*
 * Pairs an Update with its assignments and renders the update text, SET and the assignment text.
 * where adds a condition through Where.
 */
package com.elmeto.autosender.utiljdbc;

public class Set implements ComesBeforeWhere {
	public final Update update;
	public final Assignment assignments;

	public Set(Update update, Assignment assignments) {
		this.update = update;
		this.assignments = assignments;
	}
	
	public Where where(Cond condition) {
		return new Where(this, condition);
	}

	@Override
	public String toString() {
		return update + " SET " + assignments;
	}
}
