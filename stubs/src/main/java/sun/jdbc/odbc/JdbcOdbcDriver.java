package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the JDBC-ODBC bridge that Java 8 and later lack.  It accepts the jdbc:odbc: URL that
 * MSAccess builds and hands the database file named by its DBQ entry on to UCanAccess, which reads
 * .mdb files without ODBC.
 */
public class JdbcOdbcDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        int start = url.indexOf("DBQ=");
        if (start == -1) {
            throw new SQLException("No DBQ database file in " + url);
        }
        int end = url.indexOf(';', start);
        String file = url.substring(start + 4, end == -1 ? url.length() : end);
        // MSAccess gives an empty user and password, which UCanAccess refuses: none is handed on
        return DriverManager.getConnection("jdbc:ucanaccess://" + file);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:odbc:");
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
