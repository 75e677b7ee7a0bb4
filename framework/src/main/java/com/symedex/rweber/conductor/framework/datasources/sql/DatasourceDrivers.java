package com.symedex.rweber.conductor.framework.datasources.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Opens the JDBC connection for the type of a SQL datasource element.
 */
public class DatasourceDrivers {
	/**
	 * @param type	mysql, sqlserver or sqlite
	 * @param options	address, database, username, password; path for sqlite
	 * @return the connection, or null for a type that is not known
	 */
	public static Connection getConnection(String type, HashMap<String, String> options) throws SQLException {
		Connection result = null;
		try {
			if (type.equals("mysql")) {
				// the same driver as MySQLAccess
				Class.forName("org.gjt.mm.mysql.Driver");
				result = DriverManager.getConnection("jdbc:mysql://" + options.get("address") + "/" + options.get("database"), options.get("username"), options.get("password"));
			}
			else if (type.equals("sqlserver")) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				result = DriverManager.getConnection("jdbc:sqlserver://" + options.get("address") + ";databaseName=" + options.get("database"), options.get("username"), options.get("password"));
			}
			else if (type.equals("sqlite")) {
				Class.forName("org.sqlite.JDBC");
				result = DriverManager.getConnection("jdbc:sqlite:" + options.get("path"));
			}
		}
		catch (ClassNotFoundException e) {
			throw new SQLException("No driver for " + type, e);
		}
		return result;
	}
}
