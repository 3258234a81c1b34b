/*
 * Tests CloudConnectorRestClient over HTTP against servers that TestSupport.serve starts on a free
 * local port, after pointing the plug-in's preference store at them. Before each test, credentials
 * for host "localhost" are put in secure storage and a new client is made. After each test, the
 * client is closed and the connection preferences are reset, so no port or timeout carries into
 * the next test. Calls that may open the credentials dialog run through offUi, with answerDialog
 * scheduled first to fill in and close that dialog.
 */
package com.vd.cc.eclipse.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.transformation.data.TransformationRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 9: CloudConnectorRestClient against stand-in servers. */
public class ClientTest extends TestSupport {

	/**
	 * The store the client reads its connection settings from; the timeout test writes to it while
	 * a client is live.
	 */
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private ISecurePreferences credentials;
	private CloudConnectorRestClient client;

	@Before
	public void storeCredentials() throws Exception {
		// Named after the host that serve() sets, so calls find these credentials without asking.
		this.credentials = Activator.getDefault().getCredentialsNode().node("localhost");
		this.credentials.put("username", USER, false);
		// true asks secure storage to encrypt the value, as the dialog test later checks for a
		// saved password.
		this.credentials.put("password", "secret", true);
		this.client = new CloudConnectorRestClient();
	}

	@After
	public void close() throws Exception {
		this.client.close();
		resetPreferences();
	}

	private static InputStream model(String xmi) {
		return new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8));
	}

	/** Job 7: each call goes to the server and brings back what it computed, or its refusal. */
	@Test
	public void callsReachTheServer() throws Exception {
		HttpServer server = serve("secret", "Shop", "Billing");
		try {
			assertEquals(Map.of(1L, "Shop", 2L, "Billing"), this.client.getProjects().projects());
			this.client.startTransaction(1L);
			// The test expects only the named entity in the result, while the unnamed <note/>
			// shows up as a warning.
			assertEquals(List.of("entity Order"), this.client.load(1L, 5L, model("<entity name=\"Order\"/><note/>")).loaded());
			assertEquals(List.of(URI.create("Order.txt")),
					this.client.transform(1L, 7L, URI.create("O"), new TransformationRequest(Map.of("lang", "de")), model("<entity name=\"Order\"/><entity name=\"Item\"/>")).files());
			assertEquals("entity Order\nlang=de\n", new String(this.client.getTargetContent(1L, 7L, URI.create("Order.txt")).readAllBytes(), StandardCharsets.UTF_8));
			// With no model and no request, the test expects the model sent by the previous
			// transform to be used: its second entity gives Item.txt.
			assertEquals(List.of(URI.create("Item.txt")), this.client.transform(1L, 8L, URI.create("I"), null, null).files());
			// Filter "X" is expected to produce one error, counted under project 1, script 8 and
			// "X".
			this.client.transform(1L, 8L, URI.create("X"), null, null);

			assertEquals(List.of("note has no name"), this.client.getWarnings(1L).messages());
			assertEquals(List.of(), this.client.getWarnings(1L, 7L).messages());
			assertEquals(List.of(), this.client.getWarnings(1L, 5L, URI.create("Order.txt")).messages());
			// Infos narrow by scope: project 1 has all three, script 8 only Item's, and script 7
			// with filter "O" only Order's.
			assertEquals(List.of("loaded entity Order", "generated Order.txt", "generated Item.txt"), this.client.getInfos(1L).messages());
			assertEquals(List.of("generated Item.txt"), this.client.getInfos(1L, 8L).messages());
			assertEquals(List.of("generated Order.txt"), this.client.getInfos(1L, 7L, URI.create("O")).messages());
			assertEquals(1, this.client.getErrors(1L).messages().size());
			assertEquals(List.of(), this.client.getErrors(1L, 7L).messages());
			assertEquals(1, this.client.getErrors(1L, 8L, URI.create("X")).messages().size());

			this.client.watchdog();
			this.client.reset();
			// After reset, a transform without a model must fail, so reset drops what the server
			// kept.
			assertThrows(TargetNotCachedException.class, () -> this.client.transform(1L, 7L, null, null, null));
			// Only projects 1 and 2 are served, so project 3 is refused.
			assertThrows(CloudConnectorException.class, () -> this.client.startTransaction(3L));
		} finally {
			server.stop(0);
		}
	}

	/** Job 8: the dialog asks when nothing is stored or the server refuses; Cancel ends the call. */
	@Test
	public void asksForCredentials() throws Exception {
		// With no stored node for localhost, the first call has to open the dialog.
		this.credentials.removeNode();
		HttpServer server = serve("secret", "Shop");
		answerDialog(USER, "secret", true, true);
		assertEquals(Map.of(1L, "Shop"), offUi(this.client::getProjects).projects());
		// Fetched again, since the held node was removed above.
		this.credentials = Activator.getDefault().getCredentialsNode().node("localhost");
		assertEquals(USER, this.credentials.get("username", null));
		assertTrue(this.credentials.isEncrypted("password"));
		server.stop(0);

		// a refused model is sent again in full once the user answers
		server = serve("again", "Shop");
		// The server now expects "again", so the saved "secret" is refused and the dialog answers
		// with the new password.
		answerDialog(USER, "again", true, true);
		assertEquals(List.of("entity Order"), offUi(() -> this.client.load(1L, 5L, model("<entity name=\"Order\"/>"))).loaded());
		server.stop(0);
		server = serve("secret", "Shop");
		answerDialog(USER, "secret", true, true);
		assertEquals(List.of(URI.create("Order.txt")), offUi(() -> this.client.transform(1L, 7L, null, null, model("<entity name=\"Order\"/>"))).files());
		server.stop(0);

		server = serve("changed", "Billing");
		// Save unchecked: the answer is still used for the call, but the stored user name is
		// expected to be gone afterwards.
		answerDialog(USER, "changed", false, true);
		assertEquals(Map.of(1L, "Billing"), offUi(this.client::getProjects).projects());
		assertNull(this.credentials.get("username", null));
		server.stop(0);

		server = serve("secret", "Shop");
		// Cancel is expected to end the call with a RuntimeException carrying
		// CloudConnectorRestClient_7.
		answerDialog(USER, "secret", false, false);
		RuntimeException cancelled = assertThrows(RuntimeException.class, () -> offUi(this.client::getProjects));
		assertEquals(Messages.CloudConnectorRestClient_7, cancelled.getMessage());
		server.stop(0);
	}

	/** Job 9: a new host or port drops the live connectors; the next call goes to the new server. */
	@Test
	public void newPortReachesLiveClients() throws Exception {
		HttpServer first = serve("secret", "Shop");
		assertEquals(Map.of(1L, "Shop"), this.client.getProjects().projects());
		first.stop(0);
		// Gets a new free port, so the same client must follow the changed preference to reach
		// "Billing".
		HttpServer second = serve("secret", "Billing");
		assertEquals(Map.of(1L, "Billing"), this.client.getProjects().projects());
		second.stop(0);
	}

	/** Job 9: new timeouts reach the live connectors, also when set back to their default. */
	@Test
	public void timeoutsReachLiveConnectors() throws Exception {
		HttpServer server = serve("secret", "Shop");
		// Makes the client open a connection before the timeout changes.
		this.client.watchdog();
		server.stop(0);
		// a server that takes the connection but never answers
		try (ServerSocket silent = new ServerSocket(server.getAddress().getPort(), 50, InetAddress.getLoopbackAddress())) {
			this.store.setValue(Initializer.READ_TIMEOUT, 300);
			long start = System.currentTimeMillis();
			assertThrows(SocketTimeoutException.class, this.client::watchdog);
			// Far below the 30000 ms default, so the 300 ms value must have reached the live
			// connector.
			assertTrue(System.currentTimeMillis() - start < 5000);
			// Restore Defaults fires the event with String values
			this.store.setToDefault(Initializer.READ_TIMEOUT);
			FutureTask<Void> call = new FutureTask<>(() -> {
				this.client.watchdog();
				return null;
			});
			new Thread(call).start();
			// With the default restored, the call is still waiting after 2 s, so the 300 ms
			// timeout no longer applies.
			Thread.sleep(2000);
			assertFalse(call.isDone());
		}
	}
}
