/*
 * Base for JDBC access. setConnection stores the schema, user, password and host, and createPrep
 * opens the connection lazily through the subclass's db_connect and then prepares a statement.
 * execute and executeUpdate run that statement, printing SQL errors and returning null or 0.
 * setConnection must come before the first createPrep.
 */
package com.symedex.rweber.utils.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DatabaseAccess {
    /**
     * Type codes read by DatabaseAccessFactory; dbType itself holds a display name.
     */
    public static final int DB_SQL_SERVER = 0;
    public static final int DB_MY_SQL = 1;
    public static final int DB_ACCESS = 2;

    protected Connection connect = null;

    protected String schemaName = "";
    protected String username = "";
    protected String password = "";
    protected String database = "";
    protected String dbType = "";

    public DatabaseAccess(String dbType) {
        this.dbType = dbType;
    }

    //Sets connection information for each class
    public void setConnection(String[] variables) {
        // Expects at least four entries in this order; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        schemaName = variables[0];
        username = variables[1];
        password = variables[2];
        database = variables[3];
    }

    public PreparedStatement createPrep(String statement) {
        PreparedStatement prep = null;
        try {
            // Also reconnects after disconnect, because the closed connection is detected here.
            if (connect == null || connect.isClosed()) {
                connect();
            }
            // connect() prints connection failures, so connect may still be null at this point.
            if (connect != null) {
                prep = connect.prepareStatement(statement);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null if connecting or preparing failed.
        return prep;
    }

    public ResultSet execute(PreparedStatement prep) {
        ResultSet result = null;
        try {
            // The statement is left open; the caller must close it and the ResultSet.
            result = prep.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int executeUpdate(PreparedStatement prep) {
        // 0 is also returned on failure, which looks the same as an update that changed no rows.
        int result = 0;
        // Closes the statement, also when the update fails, so it cannot be reused after an update.
        try (prep) {
            result = prep.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void disconnect() {
        db_disconnect();
    }

    public String toString() {
        return dbType + " on server " + database;
    }

    private void connect() {
        try {
            db_connect();
            // With auto-commit, each update is committed as soon as it runs.
            connect.setAutoCommit(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Function which each DB type will use to connect using its own unique method
    protected abstract void db_connect() throws Exception;

    protected void db_disconnect() {
        try {
            // If no connection was ever made, connect is null and the resulting exception is
            // printed.
            connect.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
