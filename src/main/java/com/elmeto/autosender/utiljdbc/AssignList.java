/*
 * Collects several assignments in insertion order and renders them joined by a comma and a space,
 * as a SET clause lists them.
 */
package com.elmeto.autosender.utiljdbc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AssignList extends Assignment {
	public List<Assignment> assignList = new LinkedList<>();
	
	public AssignList(Assignment a1, AssignField a2) {
		assignList.add(a1);
		assignList.add(a2);
	}

	@Override
	public Assignment and(String field, String value) {
		// Appends to this same list and returns it, so a chain of and calls keeps growing one
		// AssignList.
		assignList.add(new AssignField(field, value));
		return this;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The separator is added only when another element follows, so a and b render as "a, b"
		// with no trailing comma.
		for (Iterator<Assignment> iter = assignList.iterator(); iter.hasNext(); ) {
			Assignment a = iter.next();		
			sb.append(a.toString());
      if (iter.hasNext())
		  sb.append(", ");
		}
		return sb.toString();
	}
}
