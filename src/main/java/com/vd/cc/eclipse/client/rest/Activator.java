package com.vd.cc.eclipse.client.rest;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.vd.cc-eclipse-client-rest"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Secure-storage node "cc/server" holding one child node per host; set in start and cleared in
	 * stop, so it is null outside the plug-in's active period.
	 */
	private ISecurePreferences serverNode = null;
	
	/**
	 * Every CloudConnectorRestClient registers itself here from its constructor so that stop can
	 * close all of them; entries are never removed.
	 */
	protected final Set<CloudConnectorRestClient> allConnections = new HashSet<CloudConnectorRestClient>();
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		serverNode = SecurePreferencesFactory.getDefault().node("cc/server");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		serverNode = null;
		// All clients are closed after plugin and serverNode are cleared; one failing close does
		// not stop the others from being closed.
		for (CloudConnectorRestClient ccrc : allConnections) {
			try {
				ccrc.close();
			} catch (Exception e) {
				// just proceed
			}
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	public final ISecurePreferences getCredentialsNode() {
		return this.serverNode;
	}

}
