package com.symedex.rweber.conductor.framework.datasources.exception;

/**
 * This exception should be returned if a datasource type is not configured into the system
 */
public class InvalidDatasourceException extends Exception {
	private String type = null;
	
	/**
	 *Constructor that begins the chain to output the message, currently takes the type of the datasource 
	 * @param type
	 */
	public InvalidDatasourceException(String type) {
		this.type = type;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// The message is built when requested from the stored type. No message is passed to the
		// superclass.
		return "Datasource type " + type + " cannot be created";
	}

	private static final long serialVersionUID = 7946526306179484851L;
}
