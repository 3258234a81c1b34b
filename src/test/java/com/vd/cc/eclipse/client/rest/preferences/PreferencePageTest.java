/*
 * Drives the preference page inside a real Preferences dialog, as a user would. It sets a field's
 * text and then sends KeyUp, presses buttons found by their labels, and reads the page's message,
 * error and the enablement of OK. Each test opens a non-blocking dialog on this page, then closes
 * it and resets the connection preferences. The tests cover showing and storing values, host and
 * port checks, clearing stored credentials, and trying a connection with unsaved values.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vd.cc.eclipse.client.rest.Activator;
import com.vd.cc.eclipse.client.rest.TestSupport;
import com.vd.cc.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6: the page as the workbench shows it in Preferences. */
public class PreferencePageTest extends TestSupport {

	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private PreferenceDialog dialog;
	private CloudConnectorPropertyPage page;
	private Button ok;

	@Before
	public void open() {
		this.dialog = PreferencesUtil.createPreferenceDialogOn(null, CloudConnectorPropertyPage.class.getName(), null, null);
		// Without this, open would run its own event loop until closed, and the test would never
		// get past it.
		this.dialog.setBlockOnOpen(false);
		this.dialog.open();
		// The dialog was opened on this page's id, so the selected page is this page.
		this.page = (CloudConnectorPropertyPage) this.dialog.getSelectedPage();
		// JFace dialog buttons carry their id as data, which dialogButton matches.
		this.ok = dialogButton(this.dialog.getShell(), IDialogConstants.OK_ID);
	}

	@After
	public void close() {
		this.dialog.close();
		resetPreferences();
	}

	private Text text(String name) {
		// Fields are found by the key the page sets, e.g.
		// "...preferences.CloudConnectorPropertyPage.host"; no match gives null.
		return find(this.page.getControl(), Text.class, t -> (CloudConnectorPropertyPage.class.getName() + "." + name).equals(t.getData("org.eclipse.swtbot.widget.key")));
	}

	/** Types the value into the field, as a user would. */
	private void type(String name, String value) {
		text(name).setText(value);
		// setText sends Modify but not KeyUp, which is sent here for listeners that react to
		// typing.
		text(name).notifyListeners(SWT.KeyUp, new Event());
	}

	private Button button(String label) {
		return find(this.page.getControl(), Button.class, b -> b.getText().equals(label));
	}

	private void assertMessage(String message, int type) {
		assertEquals(message, this.page.getMessage());
		// Both the text and the type must match; getMessage returns the non-error message.
		assertEquals(type, this.page.getMessageType());
	}

	/** Job 3: the page shows the preferences with its own texts and stores the changes on OK. */
	@Test
	public void showsAndStores() {
		assertEquals(this.store.getDefaultString(Initializer.PLUGIN_VERSION), text("pluginVersion").getText());
		assertEquals(this.store.getDefaultString(Initializer.REST_PLUGIN_VERSION), text("restPluginVersion").getText());
		assertFalse(text("restPluginVersion").isEnabled());
		assertTrue(button(Messages.DebugServerPage_2).getSelection());
		// The defaults joined with spaces, matching what PluginTest expects of the initializer.
		assertEquals("cloud.example 443 10000 30000", text("host").getText() + " " + text("port").getText() + " "
				+ text("connectTimeout").getText() + " " + text("readTimeout").getText());
		// Eclipse NLS shows "NLS missing message" for an undefined key, so no control may contain
		// it.
		assertNull(find(this.page.getControl(), Control.class, c -> c.toString().contains("NLS missing")));

		// The check box starts selected, so pressing it turns it off and PROTOCOL is stored as
		// false on OK.
		press(button(Messages.DebugServerPage_2));
		type("host", "my-host.local");
		type("port", "8080");
		type("readTimeout", "2000");
		press(this.ok);
		assertFalse(this.store.getBoolean(Initializer.PROTOCOL));
		assertEquals("my-host.local", this.store.getString(Initializer.HOST));
		assertEquals(8080, this.store.getInt(Initializer.PORT));
		assertEquals(2000, this.store.getInt(Initializer.READ_TIMEOUT));
	}

	/** Job 4: a malformed host blocks OK with the page's error; an unusual port only warns. */
	@Test
	public void checksHostAndPort() {
		// A space and "!" make the host invalid; an IPv4 address and a dotted name pass.
		type("host", "bad host!");
		assertFalse(this.ok.isEnabled());
		assertEquals(Messages.DebugServerPage_15, this.page.getErrorMessage());
		type("host", "127.0.0.1");
		assertTrue(this.ok.isEnabled());
		type("host", "my-host.local");
		assertTrue(this.ok.isEnabled());

		// 8443 while the box is selected warns with _6; 8080 with it off warns with _7; 443 with
		// it back on gives no message.
		type("port", "8443");
		assertMessage(Messages.CloudConnectorPropertyPage_6, IMessageProvider.WARNING);
		press(button(Messages.DebugServerPage_2));
		type("port", "8080");
		assertMessage(Messages.CloudConnectorPropertyPage_7, IMessageProvider.WARNING);
		press(button(Messages.DebugServerPage_2));
		type("port", "443");
		assertNull(this.page.getMessage());
	}

	/** Job 4: text that is no port throws nothing and keeps the port editor's own rule. */
	@Test
	public void portThatIsNoNumberBlocksOk() {
		// Each of these disables OK with an error and must not throw.
		for (String port : new String[] { "abc", "", "0" }) {
			type("port", port);
			assertFalse(port, this.ok.isEnabled());
			assertNotNull(port, this.page.getErrorMessage());
		}
		press(button(Messages.DebugServerPage_2));
		type("port", "8080");
		assertTrue(this.ok.isEnabled());
		assertMessage(Messages.CloudConnectorPropertyPage_7, IMessageProvider.WARNING);
	}

	/** Job 5: the button removes every stored host's credentials; without a host both buttons are off. */
	@Test
	public void clearsUserData() throws Exception {
		// A host other than the current one, to show that the button clears every host's
		// credentials.
		Activator.getDefault().getCredentialsNode().node("some.host").put("username", USER, false);
		press(button(Messages.DebugServerPage_11));
		assertEquals(0, Activator.getDefault().getCredentialsNode().childrenNames().length);
		assertMessage(Messages.CloudConnectorPropertyPage_0, IMessageProvider.WARNING);

		// An empty host turns off both the clear and test buttons.
		type("host", "");
		assertFalse(button(Messages.DebugServerPage_11).isEnabled());
		assertFalse(button(Messages.CloudConnectorPropertyPage_1).isEnabled());
	}

	/** Jobs 6 and 8: the unsaved values are tried, asking for credentials; a failure is shown and logged. */
	@Test
	public void testsConnection() throws Exception {
		// Started directly rather than through serve, so the store stays unchanged and only the
		// typed values point at this server.
		HttpServer server = StandInServer.start(0, USER, "secret", "Shop");
		Activator.getDefault().getCredentialsNode().node("localhost").removeNode();
		press(button(Messages.DebugServerPage_2));
		type("host", "localhost");
		type("port", Integer.toString(server.getAddress().getPort()));
		// Scheduled before the press, since the test connection opens the dialog.
		answerDialog(USER, "secret", true, true);
		press(button(Messages.CloudConnectorPropertyPage_1));
		assertMessage(Messages.CloudConnectorPropertyPage_2, IMessageProvider.INFORMATION);

		// The server is stopped, so the second try must fail with error _4 and log at least one
		// warning.
		server.stop(0);
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		press(button(Messages.CloudConnectorPropertyPage_1));
		// Removed right after the press so that later logging does not land in the list.
		Platform.removeLogListener(listener);
		assertMessage(Messages.CloudConnectorPropertyPage_4, IMessageProvider.ERROR);
		assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.WARNING));
	}
}
