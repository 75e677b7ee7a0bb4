package com.symedex.rweber.conductor.framework.datasources.sql;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.datasources.exception.InvalidDatasourceException;

import java.sql.Timestamp;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that writes each event as a row of the log table, in the SQL datasource that the
 * setting log.database.datasource names.
 */
public class DatabaseLogger extends AppenderSkeleton {
	private SQLDatasource datasource = null;
	private String instance = null;
	// set while a row is written, so that an error logged by the datasource is not written again
	private boolean writing = false;

	public DatabaseLogger(Helper h) throws InvalidDatasourceException {
		instance = h.settings.getSetting("instance");
		datasource = h.getSQLDatasource(h.settings.getSetting("log.database.datasource"));
	}

	@Override
	protected void append(LoggingEvent event) {
		if (writing) {
			return;
		}
		writing = true;
		datasource.executeUpdate("insert into log (instance, time, level, message) values (?, ?, ?, ?)",
				instance, new Timestamp(event.getTimeStamp()), event.getLevel().toString(), event.getRenderedMessage());
		writing = false;
	}

	@Override
	public void close() {
		datasource.disconnect();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
