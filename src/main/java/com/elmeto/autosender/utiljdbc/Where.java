/*
 * Appends WHERE and a condition to the part before it, a From or a Set. The String constructor
 * wraps raw text in CondString, so both constructors render the same way.
 */
package com.elmeto.autosender.utiljdbc;

public class Where {
	protected ComesBeforeWhere before;
	protected Cond condition;
	
	public Where(ComesBeforeWhere before, Cond condition) {
		this.before = before;
		this.condition = condition;
	}
	
	public Where(ComesBeforeWhere before, String condition) {
		this.before = before;
		this.condition = new CondString(condition);
	}
	
	@Override
	public String toString() {
		return
			before +
			" WHERE " +
			condition;
	}
}
