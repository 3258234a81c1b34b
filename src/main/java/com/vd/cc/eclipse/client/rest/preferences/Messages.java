/*
 * Holds the page's localized texts. The static block has NLS fill each public static String at
 * class load from the properties bundle named by BUNDLE_NAME, matching keys to field names, so
 * renaming a field means renaming its key. The private constructor keeps the class from being
 * instantiated.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.preferences.messages"; //$NON-NLS-1$

    public static String DebugServerPage_0;
    public static String DebugServerPage_1;
    public static String DebugServerPage_2;
    public static String DebugServerPage_7;
    public static String DebugServerPage_8;
    public static String DebugServerPage_11;
    public static String DebugServerPage_15;
    public static String DebugServerPage_9;
    public static String DebugServerPage_10;

    public static String CloudConnectorPropertyPage_0;
    public static String CloudConnectorPropertyPage_1;
    public static String CloudConnectorPropertyPage_2;
    public static String CloudConnectorPropertyPage_3;
    public static String CloudConnectorPropertyPage_4;
    public static String CloudConnectorPropertyPage_6;
    public static String CloudConnectorPropertyPage_7;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
