package com.symedex.rweber.conductor.framework.datasources.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A SQL datasource over an SQLite connection.  SQLite only closes cursors at commit, and a pooled
 * connection asks for cursors held over commits unless it is told otherwise.
 */
public class SQLiteDatasource extends SQLDatasource {
	public SQLiteDatasource(String name, Connection connection) {
		super(name, connection);
	}
	
	@Override
	protected Statement createStatement() throws SQLException {
		return connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}
	
	@Override
	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}
}
