package com.elmeto.autosender;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLConnectionWithMarker
{
	public final Connection connection;
	/**
	 * Plain public flag with no synchronization; whoever hands out connections sets and reads it.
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
			// isClosed() can throw, in which case the fallback text below is returned instead.
			return (connection + " -> isClosed(): " + connection.isClosed() + " -> used: " + used);
		} 
		
		catch (SQLException e) 
		{
		}
		
		return ("error with connection: " + connection);
	}
}
