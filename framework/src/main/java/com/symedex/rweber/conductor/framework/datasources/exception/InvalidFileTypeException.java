package com.symedex.rweber.conductor.framework.datasources.exception;

import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile;

/**
 * Exception to define if a file type cannot be used within a different file object
 * For example, trying to get the inputstream to an http repo file using a ftp repo
 */
public class InvalidFileTypeException extends Exception {

	private RepositoryFile file = null;
	private String type = null;

	/**
	 * @param file	File that was improperly passed to the second datasource
	 * @param type	Expected type of the expected file object
	 */
	public InvalidFileTypeException(RepositoryFile file, int type) {
		// Maps the numeric type codes from FileDatasource to readable labels for the message. Only
		// FILE_REPO, FTP_REPO and HTTP_REPO get a label.
		this.file = file;

		if (type == FileDatasource.FILE_REPO) {
			this.type = "File Datasource";
		}
		else if (type == FileDatasource.FTP_REPO) {
			this.type = "FTP Datasource";
		}
		else if (type == FileDatasource.HTTP_REPO) {
			this.type = "HTTP Datasource";
		}
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		return "File " + file + " is not of the type " + type; 
	}

	private static final long serialVersionUID = 1L;
}
