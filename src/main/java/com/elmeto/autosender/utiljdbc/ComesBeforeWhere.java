/*
 * Marks statement parts, From and Set, that a Where may follow.
 */
package com.elmeto.autosender.utiljdbc;

public interface ComesBeforeWhere {
}
