package com.elmeto.autosender.utiljdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlTextTest {
    @Test
    public void selectQuotesNamesButNotStarsOrQuotedOnes() {
        assertEquals("SELECT \"id\", *, \"To\" FROM \"Mails\" WHERE \"status\"='0'",
                new Select(new String[] { "id", "", "*", "\"To\"" }).from("Mails").where(Cond.Eq("status", "'0'")).toString());
    }

    @Test
    public void updateSetsEachAssignmentWhereTheConditionsHold() {
        assertEquals("UPDATE \"Mails\" SET \"status\"='1', \"note\"='sent' WHERE \"id\"=7 AND done",
                new Update("\"Mails\"").set(new AssignField("status", "'1'").and("note", "'sent'"))
                        .where(new CondAnd(new CondEq("id", "7"), new CondString("done"))).toString());
    }

    @Test
    public void insertListsFieldsAndValues() {
        assertEquals("INSERT INTO \"Mails\" (\"id\",\"to\") VALUES ('7','a@example.com')",
                new Insert("Mails").fields(new String[] { "id", "to" }).values(new String[] { "'7'", "'a@example.com'" })
                        .toString());
    }
}
