package com.elmeto.autosender;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call to the driver it wraps. DriverManager only hands out drivers that the caller's
 * class loader can see, so a driver loaded by FMJDBCClassLoader is registered through this shim.
 */
public class DriverShim implements Driver {
    /**
     * Every method passes straight to this driver, so the shim behaves exactly as the wrapped
     * driver does.
     */
    private final Driver driver;

    /**
     * d must not be null, or every call throws a NullPointerException.
     */
    public DriverShim(Driver d) {
        this.driver = d;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Per the Driver contract, this returns null for a URL the wrapped driver does not accept.
        // DriverManager then tries the next driver.
        return driver.connect(url, info);
    }

    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
