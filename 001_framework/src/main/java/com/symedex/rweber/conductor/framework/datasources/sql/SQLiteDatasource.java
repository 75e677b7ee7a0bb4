package com.symedex.rweber.conductor.framework.datasources.sql;

import java.sql.Connection;

/**
 * A SQL datasource over an SQLite connection
 */
public class SQLiteDatasource extends SQLDatasource {
	public SQLiteDatasource(String name, Connection connection) {
		super(name, connection);
	}
}
