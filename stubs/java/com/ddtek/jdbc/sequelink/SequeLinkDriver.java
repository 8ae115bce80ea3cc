/*
 * Stand-in for the SequeLink JDBC driver of FileMaker Server, for tests and tries. It accepts the
 * URLs AutoSenderJDBC makes, jdbc:sequelink://HOST:PORT;serverdatasource=DB, and hands each
 * connection on to H2's TCP server at HOST:PORT, database DB, as the source's user.
 */
package com.ddtek.jdbc.sequelink;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SequeLinkDriver implements Driver {
    static final String kURLPrefix = "jdbc:sequelink://";

    static {
        try {
            DriverManager.registerDriver(new SequeLinkDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(kURLPrefix.length()).split(";");
        String datasource = "";
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("serverdatasource="))
                datasource = parts[i].substring("serverdatasource=".length());
        }
        return DriverManager.getConnection("jdbc:h2:tcp://" + parts[0] + "/" + datasource, info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(kURLPrefix);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
