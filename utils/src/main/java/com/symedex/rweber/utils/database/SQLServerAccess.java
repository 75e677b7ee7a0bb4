/*
 * Supplies the SQL Server connection step, which the base class calls lazily from createPrep using
 * the schema, username, password and server given to setConnection.
 */
package com.symedex.rweber.utils.database;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.DriverManager;

public class SQLServerAccess extends DatabaseAccess {
    public SQLServerAccess() {
        // This label is what toString prints before the server name.
        super("Microsoft SQL Server");
    }

    protected void db_connect() throws Exception {
        DriverManager.registerDriver(new SQLServerDriver());
        // Uses the driver's jdbc:sqlserver prefix and a fixed port 1433.
        connect = DriverManager.getConnection("jdbc:sqlserver://" + database + ":1433;DatabaseName=" + schemaName, username, password);
    }
}
