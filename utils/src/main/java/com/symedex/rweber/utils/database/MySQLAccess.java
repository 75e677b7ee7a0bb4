/*
 * Connects to the MySQL host named by database on port 3306, selecting schemaName, with the stored
 * username and password.
 */
package com.symedex.rweber.utils.database;

import java.sql.DriverManager;

public class MySQLAccess extends DatabaseAccess {
    public MySQLAccess() {
        super("MySQL Server");
    }

    protected void db_connect() throws Exception {
        Class.forName ("org.gjt.mm.mysql.Driver");
        connect = DriverManager.getConnection("jdbc:mysql://" + database + ":3306/" + schemaName, username, password);
    }
}
