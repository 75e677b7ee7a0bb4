/*
 * Registers the SQL Server JDBC driver on each connect, then connects to the host in database with
 * schemaName as DatabaseName, using the stored username and password.
 */
package com.symedex.rweber.utils.database;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.DriverManager;

public class SQLExpressAccess extends DatabaseAccess {
    public SQLExpressAccess() {
        super("Microsoft SQL Server Express");
    }

    @Override
    protected void db_connect() throws Exception {
        DriverManager.registerDriver(new SQLServerDriver());
        connect = DriverManager.getConnection("jdbc:sqlserver://" + database + ";DatabaseName=" + schemaName, username, password);
    }
}
