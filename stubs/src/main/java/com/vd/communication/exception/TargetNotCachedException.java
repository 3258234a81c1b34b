/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.exception;

/** A transformation with no target model, neither sent nor kept by the server. */
public class TargetNotCachedException extends CloudConnectorException {

	private static final long serialVersionUID = 1L;

	public TargetNotCachedException(String message) {
		super(message);
	}
}
