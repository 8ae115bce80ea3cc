/*
 * Keeps one JDBC connection per JDBC URL, each paired with a used flag. getConnection reuses a
 * stored connection that is still open, or else opens and stores a new one, and marks it used
 * either way. clearConnections resets every flag, and closeUnusedMailConnections closes and
 * removes the entries still unflagged, so a clear, a round of getConnection calls and then a
 * close-unused call drop what that round did not touch.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Source;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileMakerJDBCConnectionPool {

	/**
	 * Keyed by the result of AutoSenderJDBC.getJdbcUrl, so sources that give the same URL share
	 * one entry.
	 */
	final Map<String, SQLConnectionWithMarker> connections = new HashMap<String, SQLConnectionWithMarker>();

	public void closeUnusedMailConnections() {
		for (Iterator<Map.Entry<String, SQLConnectionWithMarker>> iter = connections.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, SQLConnectionWithMarker> entry = iter.next();
			SQLConnectionWithMarker pair = entry.getValue();
			if (pair.used == false) {
				Log.main.fine("AutoSender::closeUnusedMailConnections: closing unused connection: " + pair.connection);
				try {
					pair.connection.close();
				} catch (SQLException e) {
					// i don't really care
				}
				// Removing through the iterator lets the map shrink inside the loop without a
				// ConcurrentModificationException. An entry whose close failed is still removed.
				iter.remove();
			}
		}
	}
	
	public void clearConnections() {
		for (SQLConnectionWithMarker value : connections.values()) {
			value.used = false;
			Log.main.fine("AutoSender::clearConnections: clearing connection usage: " + value);
		}
	}

	public FileMakerJDBCConnectionPool drop(Source.Source2 source) {
		String key = AutoSenderJDBC.getJdbcUrl(source);
		if (connections.containsKey(key)) {
			SQLConnectionWithMarker value = connections.get(key);
			Connection connection = value.connection;
			try {
				connection.close();
			} catch (SQLException e) {
				// i don't really care
			}
			connections.remove(key);
			Log.main.fine("AutoSender::drop: dropped connection: " + value);
		}
		return this;
	}

	public Connection getConnection(Source.Source2 source) throws SQLException {
		final String jdbcUrl = AutoSenderJDBC.getJdbcUrl(source);
		Log.main.fine("AutoSender::getConnection: fetching connection: " + jdbcUrl);
		Connection connection = null;
		if (connections.containsKey(jdbcUrl)) {
			final SQLConnectionWithMarker pair = connections.get(jdbcUrl);
			connection = pair.connection;
			// clearWarnings throws on a closed connection, so it runs only on an open one. A
			// closed connection is replaced below.
			if (!connection.isClosed())
				connection.clearWarnings();
			Log.main.fine("AutoSender::getConnection: reusing connection: " + pair);
			pair.used = true;
		}
		if ((connection == null) || connection.isClosed()) {
			final String user = source.getUsername();
			final String password = source.getPassword();
			Log.main.fine("AutoSender::getConnection: (re)creating mail connection: " + jdbcUrl);
			// If this throws, the SQLException propagates and the map keeps whatever entry it had
			// before.
			connection = DriverManager.getConnection(jdbcUrl, user, password);
			SQLConnectionWithMarker pair = new SQLConnectionWithMarker(connection);
			pair.used = true;
			connections.put(jdbcUrl, pair);
		}
		return connection;
	}

	/**
	 * The pooled connection with its marker, found or made as getConnection does.
	 */
	public SQLConnectionWithMarker getConnectionWithMarker(Source.Source2 source) throws SQLException {
		getConnection(source);
		return connections.get(AutoSenderJDBC.getJdbcUrl(source));
	}
}
