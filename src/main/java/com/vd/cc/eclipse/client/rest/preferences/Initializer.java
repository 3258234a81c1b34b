/*
 * Supplies default values for the connection preferences that CloudConnectorPropertyPage edits;
 * the page's field editors use the key constants declared here. Eclipse runs
 * initializeDefaultPreferences before defaults are needed, and values the user saved take
 * precedence over these.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.FrameworkUtil;

public class Initializer extends AbstractPreferenceInitializer {
    public static final String PLUGIN_VERSION = "com.vd.cc-eclipse-client-rest.plugin_version"; //$NON-NLS-1$
    public static final String REST_PLUGIN_VERSION = "com.vd.cc-eclipse-client-rest.rest_plugin_version"; //$NON-NLS-1$
    public static final String PROTOCOL = "com.vd.cc-eclipse-client-rest.protocol"; //$NON-NLS-1$
    public static final String HOST = "com.vd.cc-eclipse-client-rest.host"; //$NON-NLS-1$
    public static final String PORT = "com.vd.cc-eclipse-client-rest.port"; //$NON-NLS-1$
    public static final String CONNECT_TIMEOUT = "com.vd.cc-eclipse-client-rest.connect.timeout"; //$NON-NLS-1$
    public static final String READ_TIMEOUT = "com.vd.cc-eclipse-client-rest.read.timeout"; //$NON-NLS-1$

    public void initializeDefaultPreferences() {
        IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();

        // The version defaults are read from the OSGi bundles that load Activator and
        // CloudConnector, so they follow the installed bundles.
        String version = FrameworkUtil.getBundle(Activator.class).getVersion().toString();
        prefStore.setDefault(PLUGIN_VERSION, version);
        version = FrameworkUtil.getBundle(CloudConnector.class).getVersion().toString();
        prefStore.setDefault(REST_PLUGIN_VERSION, version);

        // true selects https, which pairs with port 443, so the default settings raise no port
        // warning on the page.
        prefStore.setDefault(PROTOCOL, true);
        prefStore.setDefault(HOST, "cloud.example");
        prefStore.setDefault(PORT, 443);
        // These timeout values are passed to CloudConnector unchanged by the page's test button.
        prefStore.setDefault(CONNECT_TIMEOUT, 10000);
        prefStore.setDefault(READ_TIMEOUT, 30000);
    }

}
