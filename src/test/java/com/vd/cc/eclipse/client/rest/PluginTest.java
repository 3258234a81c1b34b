/*
 * Checks the plug-in as Equinox runs it. The activator's secure-storage node has a fixed path.
 * Stopping the bundle closes each client created and clears Activator.getDefault. The registered
 * initializer fills the store's defaults, including versions taken from bundle manifests.
 */
package com.vd.cc.eclipse.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class PluginTest {

	/** Job 1: Equinox starts the activator with its secure-storage node; stop closes every client. */
	@Test
	public void startAndStop() throws Exception {
		assertEquals("/cc/server", Activator.getDefault().getCredentialsNode().absolutePath());
		AtomicBoolean closed = new AtomicBoolean();
		// The client is never kept in a variable, so the activator must track it for stop to call
		// this close.
		new CloudConnectorRestClient() {
			@Override
			public void close() throws IOException {
				closed.set(true);
				super.close();
			}
		};
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		// Restarted in finally so later test classes in the same run find the activator again.
		bundle.stop();
		try {
			assertTrue(closed.get());
			assertNull(Activator.getDefault());
		} finally {
			bundle.start();
		}
	}

	/** Job 2: the registered initializer fills the store's defaults. */
	@Test
	public void defaults() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Both versions come from the installed bundles' manifests, so these values follow
		// whatever bundles were built.
		assertEquals(FrameworkUtil.getBundle(Activator.class).getVersion().toString(), store.getDefaultString(Initializer.PLUGIN_VERSION));
		assertEquals(FrameworkUtil.getBundle(CloudConnector.class).getVersion().toString(), store.getDefaultString(Initializer.REST_PLUGIN_VERSION));
		assertTrue(store.getDefaultBoolean(Initializer.PROTOCOL));
		assertEquals("cloud.example", store.getDefaultString(Initializer.HOST));
		assertEquals(443, store.getDefaultInt(Initializer.PORT));
		assertEquals(10000, store.getDefaultInt(Initializer.CONNECT_TIMEOUT));
		assertEquals(30000, store.getDefaultInt(Initializer.READ_TIMEOUT));
	}
}
