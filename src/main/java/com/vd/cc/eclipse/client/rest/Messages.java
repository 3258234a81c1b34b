/*
 * Holds localized strings that NLS loads from the messages bundle into the public static fields,
 * matched by field name.
 */
package com.vd.cc.eclipse.client.rest;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.messages"; //$NON-NLS-1$
	public static String CloudConnectorRestClient_16;
	public static String CloudConnectorRestClient_3;
	public static String CloudConnectorRestClient_7;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
