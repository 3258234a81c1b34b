/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.exception;

/** A call the server refused. */
public class CloudConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudConnectorException(String message) {
		super(message);
	}
}
