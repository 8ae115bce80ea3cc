/*
 * Pairs a SQLException with the query that caused it, so that checkSource can log the query. The
 * query may be null, and checkSource handles that case.
 */
package com.elmeto.autosender;

import java.sql.SQLException;

public class ExtendedSQLException extends Exception {

    private static final long serialVersionUID = 2287202689937742756L;

    private String query;

    private SQLException sqlException;

    public ExtendedSQLException(SQLException sqlException, String query) {
        this.sqlException = sqlException;
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    public SQLException getSQLException() {
        return this.sqlException;
    }
}
