package com.symedex.rweber.conductor.framework.datasources.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A SQL datasource over one JDBC connection.  SQL errors are logged with the datasource's name and
 * give an empty result.
 */
public class SQLDatasource {
	private Logger log = null;
	
	protected String name = null;
	protected Connection connection = null;
	
	public SQLDatasource(String name, Connection connection) {
		this.name = name;
		this.connection = connection;
		log = Logger.getLogger("SQLDatasource");
	}
	
	/**
	 * @return every row, as a map from column label to value; empty on an error
	 */
	public List<HashMap<String, String>> executeQuery(String sql) {
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try {
			Statement statement = createStatement();
			ResultSet rows = statement.executeQuery(sql);
			ResultSetMetaData columns = rows.getMetaData();
			while (rows.next()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int count = 1; count <= columns.getColumnCount(); count++) {
					row.put(columns.getColumnLabel(count), rows.getString(count));
				}
				result.add(row);
			}
			statement.close();
		}
		catch (SQLException e) {
			logError("Error running query " + sql, e);
		}
		return result;
	}
	
	/**
	 * Runs a statement with its values bound as parameters
	 * @return the count of changed rows, 0 on an error
	 */
	public int executeUpdate(String sql, Object... params) {
		int result = 0;
		try {
			PreparedStatement statement = prepareStatement(sql);
			for (int count = 0; count < params.length; count++) {
				statement.setObject(count + 1, params[count]);
			}
			result = statement.executeUpdate();
			statement.close();
		}
		catch (SQLException e) {
			logError("Error running update " + sql, e);
		}
		return result;
	}
	
	public boolean recordExists(String sql) {
		return !executeQuery(sql).isEmpty();
	}
	
	public void disconnect() {
		try {
			connection.close();
		}
		catch (SQLException e) {
			logError("Error disconnecting", e);
		}
	}
	
	protected Statement createStatement() throws SQLException {
		return connection.createStatement();
	}
	
	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}
	
	private void logError(String message, SQLException e) {
		log.error(this.name + ": " + message + ": " + e.getMessage());
	}
}
