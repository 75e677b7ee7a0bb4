/*
 * Connects through the JDBC-ODBC bridge to the database file whose path is held in database.
 * username, password and schemaName are not used.
 */
package com.symedex.rweber.utils.database;

import java.sql.DriverManager;

public class MSAccess extends DatabaseAccess {
    public MSAccess() {
        super("MS Access");
    }

    protected void db_connect() throws Exception {
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        String dbstring = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=";
        dbstring += database.trim() + ";DriverID=22;READONLY=false}";
        connect = DriverManager.getConnection(dbstring, "", "");
    }
}
