/*
 * Preference page that shows plug-in versions and edits the cloud connector's connection settings:
 * the https flag, host, port and two timeouts. All of them live in the activator's preference
 * store under the keys from Initializer. createFieldEditors builds the editors and two buttons.
 * propertyChange checks each edited value: a malformed host blocks the page, and a port that
 * differs from the protocol's usual one only raises a warning. Both buttons act on the unsaved
 * values: one wipes the stored credentials, the other opens a test connection and reports the
 * outcome in the page message.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.Activator;
import com.vd.cc.eclipse.client.rest.CloudConnectorRestClient;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.jenerateit.util.StringTools;

public class CloudConnectorPropertyPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    private IWorkbench workbench = null;
    /**
     * Editors are kept as fields so the button listeners and propertyChange can read their
     * current, possibly unsaved, values and tell which editor fired an event.
     */
    private StringFieldEditor pluginVersion = null;
    private StringFieldEditor restPluginVersion = null;
    private BooleanFieldEditor protocol = null;
    private StringFieldEditor host = null;
    private IntegerFieldEditor port = null;
    private IntegerFieldEditor connectTimeout = null;
    private IntegerFieldEditor readTimeout = null;

    public CloudConnectorPropertyPage() {
        // GRID style lays each editor's label and control out in aligned columns. The store set
        // here is the one Initializer fills with defaults, so fields start from those values.
        super(FieldEditorPreferencePage.GRID);
        this.setPreferenceStore(Activator.getDefault().getPreferenceStore());
        this.setDescription(Messages.DebugServerPage_0);
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // Runs after super.createControl because the page control does not exist before it; the id
        // links the page to its help context.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this.getControl(), "com.vd.cc-eclipse-client-rest.preferences_server_connection"); //$NON-NLS-1$
    }

    @SuppressWarnings("synthetic-access")
    public void createFieldEditors() {
        final Composite parent = this.getFieldEditorParent();
        this.pluginVersion = new StringFieldEditor(Initializer.PLUGIN_VERSION, Messages.DebugServerPage_1, parent);
        this.addField(this.pluginVersion);
        // The two version fields are shown read-only; their values are the bundle versions
        // Initializer writes as defaults.
        this.pluginVersion.setEnabled(false, parent);
        // The widget key lets SWTBot tests find this text control by name; each control below gets
        // such a key built from the class name plus a suffix.
        this.pluginVersion.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".pluginVersion"); //$NON-NLS-1$ //$NON-NLS-2$

        this.restPluginVersion = new StringFieldEditor(Initializer.REST_PLUGIN_VERSION, Messages.CloudConnectorPropertyPage_3, parent);
        this.addField(this.restPluginVersion);
        this.restPluginVersion.setEnabled(false, parent);
        this.restPluginVersion.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".restPluginVersion"); //$NON-NLS-1$ //$NON-NLS-2$

        this.protocol = new BooleanFieldEditor(Initializer.PROTOCOL, Messages.DebugServerPage_2, parent);
        this.addField(this.protocol);
        this.protocol.setEnabled(true, parent);

        // Validating on each keystroke with empty strings refused makes the editor itself mark a
        // blank host invalid at once; the format check on top of that is in propertyChange.
        this.host = new StringFieldEditor(Initializer.HOST, Messages.DebugServerPage_7, StringFieldEditor.UNLIMITED, StringFieldEditor.VALIDATE_ON_KEY_STROKE, parent);
        this.addField(this.host);
        this.host.setEnabled(true,  parent);
        this.host.setEmptyStringAllowed(false);
        this.host.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".host"); //$NON-NLS-1$ //$NON-NLS-2$

        this.port = new IntegerFieldEditor(Initializer.PORT, Messages.DebugServerPage_8, parent);
        this.addField(this.port);
        this.port.setEmptyStringAllowed(false);
        // Accepts any positive int; zero, negative or non-numeric text makes the editor invalid
        // and blocks OK.
        this.port.setValidRange(1, Integer.MAX_VALUE);
        this.port.setEnabled(true, parent);
        this.port.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".port"); //$NON-NLS-1$ //$NON-NLS-2$

        // Timeouts have no range check and reach CloudConnector as entered.
        this.connectTimeout = new IntegerFieldEditor(Initializer.CONNECT_TIMEOUT, Messages.DebugServerPage_9, parent);
        this.addField(this.connectTimeout);
        this.connectTimeout.setEnabled(true, parent);
        this.connectTimeout.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".connectTimeout"); //$NON-NLS-1$ //$NON-NLS-2$

        this.readTimeout = new IntegerFieldEditor(Initializer.READ_TIMEOUT, Messages.DebugServerPage_10, parent);
        this.addField(this.readTimeout);
        this.readTimeout.getTextControl(parent).setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".readTimeout"); //$NON-NLS-1$ //$NON-NLS-2$

        // Holds both buttons side by side; the layout data makes it span three grid columns and
        // fill the row width.
        Composite buttonArea = new Composite(parent, SWT.NONE);
        buttonArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        buttonArea.setLayout(new FillLayout(SWT.HORIZONTAL));

        final Button clearUserData = new Button(buttonArea, SWT.PUSH | SWT.BORDER);
        clearUserData.setText(Messages.DebugServerPage_11);
        clearUserData.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removes every child node under the credentials node while keeping the node
                // itself, then shows a warning message.
                ISecurePreferences prefs = Activator.getDefault().getCredentialsNode();
                for (String child : prefs.childrenNames()) {
                    prefs.node(child).removeNode();
                }

                CloudConnectorPropertyPage.this.setMessage(Messages.CloudConnectorPropertyPage_0, IMessageProvider.WARNING);
            }
        });
        clearUserData.setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".clearUserData"); //$NON-NLS-1$ //$NON-NLS-2$

        final Button testConnection = new Button(buttonArea, SWT.PUSH | SWT.BORDER);
        testConnection.setText(Messages.CloudConnectorPropertyPage_1);
        testConnection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clears any earlier result first so only this test's outcome shows; the wait
                // cursor is reset in the outer finally even if the test throws.
                CloudConnectorPropertyPage.this.setMessage(null);
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                try {
                    // Uses the editors' current text, not the stored preferences, so settings can
                    // be tried before pressing Apply.
                    String hostName = CloudConnectorPropertyPage.this.host.getStringValue();
                    CloudConnectorRestClient.CCCredentials credentials = new CloudConnectorRestClient.CCCredentials(hostName);
                    CloudConnector cc = null;
                    try {
                        cc = new CloudConnector(
                                new URI(
                                        CloudConnectorPropertyPage.this.protocol.getBooleanValue() ? "https" : "http", //$NON-NLS-1$ //$NON-NLS-2$
                                        null,
                                        hostName,
                                        CloudConnectorPropertyPage.this.port.getIntValue(),
                                        "/ccdelegate/1.0/jaxrs/", //$NON-NLS-1$
                                        null,
                                        null
                                        ),
                                CloudConnectorPropertyPage.this.connectTimeout.getIntValue(),
                                CloudConnectorPropertyPage.this.readTimeout.getIntValue(),
                                credentials
                                );
                        // The watchdog call is the actual round trip; reaching the next line means
                        // it returned without throwing, so the success message is shown.
                        cc.watchdog();
                        CloudConnectorPropertyPage.this.setMessage(Messages.CloudConnectorPropertyPage_2, IMessageProvider.INFORMATION);

                    } catch (Exception ex) {
                        // Any failure, from building the URI through the call, is logged as a
                        // warning with its cause and shown as an error message on the page.
                        Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Error while test Cloud-Connector connection", ex)); //$NON-NLS-1$
                        CloudConnectorPropertyPage.this.setMessage(Messages.CloudConnectorPropertyPage_4, IMessageProvider.ERROR);

                    } finally {
                        // the connector is null if its creation failed
                        if (cc != null) {
                            // An IOException on close is dropped so it cannot replace the result
                            // message already set.
                            try {cc.close();} catch(IOException ex) {}
                        }
                    }

                } finally {
                    getShell().setCursor(null);
                }
            }
        });
        testConnection.setData("org.eclipse.swtbot.widget.key", CloudConnectorPropertyPage.class.getName()+".testConnection"); //$NON-NLS-1$ //$NON-NLS-2$

        // Keeps both buttons enabled only while the host field holds text as judged by
        // StringTools.isText; testConnection copies clearUserData's state.
        this.host.getTextControl(parent).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clearUserData.setEnabled(StringTools.isText(CloudConnectorPropertyPage.this.host.getStringValue()));
                testConnection.setEnabled(clearUserData.isEnabled());
            }
        });
        // Sets the initial button state, because the modify listener fires only on later edits.
        clearUserData.setEnabled(StringTools.isText(this.host.getStringValue()));
        testConnection.setEnabled(clearUserData.isEnabled());

        this.readTimeout.setEnabled(true, parent);
    }

    public void init(IWorkbench workbench) {
        // Stores the workbench that the platform passes in when the page is created.
        this.workbench = workbench;
    }


    private static final Pattern IP =
            Pattern.compile(
                    "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$" //$NON-NLS-1$
                    );

    /**
     * Matches a host name of dot-separated labels. Each label starts with a letter, ends with a
     * letter or digit, and may hold hyphens inside: my-host.local matches, while host-, -x, 1host
     * and a trailing dot do not.
     */
    private static final Pattern HN =
            Pattern.compile(
                    "^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$" //$NON-NLS-1$
                    );

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Validity is taken anew from the editors' own states and the message is reset on every
        // event, so a warning or error from an earlier value does not linger once the input changes.
        this.checkState();
        this.setMessage(null);

        if (event.getProperty().equals(FieldEditor.VALUE)) {
            // A host must match one of the two patterns. Otherwise the page turns invalid, which
            // disables OK and Apply, and the error is shown.
            if (event.getSource() == this.host) {
                if (!(
                        IP.matcher(this.host.getStringValue()).matches() ||
                        HN.matcher(this.host.getStringValue()).matches()
                        )) {
                    this.setValid(false);
                    this.setErrorMessage(Messages.DebugServerPage_15);
                }

            } else if ((event.getSource() == this.protocol || event.getSource() == this.port) && this.port.isValid()) {
                // Warns without blocking when a valid port is not the usual one for the chosen scheme:
                // https with 8443 gives the first warning, http with 8080 the second, https with
                // 443 neither.
                if (this.protocol.getBooleanValue() && this.port.getIntValue() != 443) {
                    this.setMessage(Messages.CloudConnectorPropertyPage_6, IMessageProvider.WARNING);

                } else if (!this.protocol.getBooleanValue() && this.port.getIntValue() != 80) {
                    this.setMessage(Messages.CloudConnectorPropertyPage_7, IMessageProvider.WARNING);
                }

            }
        }

        // Called last so the base class still handles every event after the checks above.
        super.propertyChange(event);
    }


}
