/*
 * Checks the SQL text built by Select and Update. Names are double-quoted, "*" and names already
 * in quotes are left alone, and an empty name is dropped. Values go in exactly as given.
 */
package com.elmeto.autosender.utiljdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlTextTest {
    @Test
    public void selectQuotesNamesButNotStarsOrQuotedOnes() {
        // Of the four names, the empty one is left out of the column list.
        assertEquals("SELECT \"id\", *, \"To\" FROM \"Mails\" WHERE \"status\"='0'",
                new Select(new String[] { "id", "", "*", "\"To\"" }).from("Mails").where(new CondEq("status", "'0'")).toString());
    }

    @Test
    public void updateSetsTheStatusOfTheRowWithTheId() {
        assertEquals("UPDATE \"Mails\" SET \"status\"='1' WHERE \"id\"=7",
                new Update("Mails").set(new AssignField("status", "'1'")).where(new CondEq("id", "7")).toString());
    }
}
