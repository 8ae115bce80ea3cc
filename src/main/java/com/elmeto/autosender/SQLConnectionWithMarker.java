/*
 * Pairs a JDBC connection with a public used flag and runs SQL text on it, turning any
 * SQLException into an ExtendedSQLException that carries the query. fetch leaves its statement
 * open because closing it would close the returned ResultSet, while execute closes its statement
 * through try-with-resources.
 */
package com.elmeto.autosender;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLConnectionWithMarker
{
	public final Connection connection;
	/**
	 * Nothing in this class sets the flag; callers set it and read it.
	 */
	public boolean used = false;

	public SQLConnectionWithMarker(Connection con)
	{
		super();
		this.connection = con;
	}
	
	@Override
	public String toString()
	{
		try 
		{
			return (connection + " -> isClosed(): " + connection.isClosed() + " -> used: " + used);
		} 
		
		catch (SQLException e) 
		{
		}
		
		// Reached only when isClosed throws.
		return ("error with connection: " + connection);
	}

	/**
	 * At most maxRows rows of the query's result; the statement stays open with the result set.
	 */
	public ResultSet fetch(String query, int maxRows) throws ExtendedSQLException
	{
		try
		{
			Statement statement = connection.createStatement();
			// Under JDBC a maxRows of 0 means no limit.
			statement.setMaxRows(maxRows);
			return statement.executeQuery(query);
		}
		catch (SQLException e)
		{
			throw new ExtendedSQLException(e, query);
		}
	}

	public void execute(String query) throws ExtendedSQLException
	{
		try (Statement statement = connection.createStatement())
		{
			statement.execute(query);
		}
		catch (SQLException e)
		{
			throw new ExtendedSQLException(e, query);
		}
	}
}
