/*
 * Starts an Eclipse workbench whose first window opens the empty perspective this class also
 * defines. Once the workbench is up, a daemon thread reads standard input, splits each line into
 * words and passes them through call to a CloudConnectorRestClient it creates lazily. It prints
 * each result after "->" and each exception after "!!". UI work is posted back with
 * Display.asyncExec because the reader runs off the UI thread: this covers the Preferences dialog
 * and the final close. start returns only after the workbench has closed.
 */
package com.vd.cc.example;

import com.vd.cc.eclipse.client.rest.CloudConnectorRestClient;
import com.vd.transformation.data.TransformationRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Starts the workbench, then reads commands from standard input, one a line: "prefs" opens
 * Preferences on the plug-in's page, "quit" closes the workbench, any other command is a call of
 * CloudConnectorRestClient, made off the UI thread as a calling plug-in's job would (see README).
 * It is its own, empty, perspective too.
 */
public class ExampleApplication implements IApplication, IPerspectiveFactory {

	/**
	 * Returned as the first window's perspective; TestApplication opens the same id as a literal.
	 */
	public static final String PERSPECTIVE = "com.vd.cc.example.perspective";

	/**
	 * createAndRunWorkbench blocks until the workbench closes, so the dispose and EXIT_OK run only
	 * after "quit", end of input or a closed window.
	 */
	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return PERSPECTIVE;
			}

			@Override
			public void postStartup() {
				// A daemon thread does not keep the JVM alive, so a reader blocked in readLine
				// cannot hold up exit once the window is closed.
				Thread commands = new Thread(() -> readCommands(display), "commands");
				commands.setDaemon(true);
				commands.start();
			}
		});
		display.dispose();
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}

	/**
	 * Adds no views or parts, so the perspective opens bare.
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {
	}

	private static void readCommands(Display display) {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Made on the first command that needs a client and reused afterwards, so "prefs" alone
		// never constructs one.
		CloudConnectorRestClient client = null;
		System.out.println("ready");
		try {
			// Ends on end of input or on a line that trims to "quit"; either way control reaches
			// the posted workbench close below.
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
				// A blank line trims to "", which splits into [""], and the empty first word is
				// then skipped.
				String[] words = line.trim().split("\\s+");
				// A non-numeric id, a missing word or a failed call is printed here, and the next
				// line is still read.
				try {
					if (words[0].equals("prefs")) {
						// The dialog must be built on the UI thread; the id is the page's class
						// name, as PreferencePageTest also uses.
						display.asyncExec(() -> PreferencesUtil.createPreferenceDialogOn(null,
								"com.vd.cc.eclipse.client.rest.preferences.CloudConnectorPropertyPage", null, null).open());
					} else if (!words[0].isEmpty()) {
						client = client == null ? new CloudConnectorRestClient() : client;
						System.out.println("-> " + call(client, words));
					}
				} catch (Exception e) {
					System.out.println("!! " + e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing the workbench makes createAndRunWorkbench return in start.
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static Long id(String word) {
		return Long.valueOf(word);
	}

	/**
	 * w[0] is the command and the ids follow, e.g. "load 1 5 model.xmi" gives load(1, 5, stream of
	 * model.xmi).
	 */
	private static Object call(CloudConnectorRestClient client, String[] w) throws Exception {
		switch (w[0]) {
		case "projects":
			return client.getProjects();
		case "start":
			client.startTransaction(id(w[1]));
			return "transaction started";
		case "load":
			try (InputStream model = new FileInputStream(w[3])) {
				return client.load(id(w[1]), id(w[2]), model);
			}
		case "transform":
			Map<String, String> arguments = new LinkedHashMap<>();
			// Words from w[5] on are key=value; limit 2 turns "a=b=c" into key "a", value "b=c",
			// and a word without "=" throws.
			for (int i = 5; i < w.length; i++) {
				arguments.put(w[i].split("=", 2)[0], w[i].split("=", 2)[1]);
			}
			// "-" sends no model; try-with-resources skips closing a null resource.
			try (InputStream model = w[4].equals("-") ? null : new FileInputStream(w[4])) {
				return client.transform(id(w[1]), id(w[2]), w[3].equals("-") ? null : URI.create(w[3]), new TransformationRequest(arguments), model);
			}
		case "content":
			return new String(client.getTargetContent(id(w[1]), id(w[2]), URI.create(w[3])).readAllBytes(), StandardCharsets.UTF_8);
		case "errors":
			// The word count picks the overload: "errors 1" asks for a project, "errors 1 7" for a
			// script, "errors 1 7 X" also filters by URI.
			return w.length == 2 ? client.getErrors(id(w[1])) : w.length == 3 ? client.getErrors(id(w[1]), id(w[2])) : client.getErrors(id(w[1]), id(w[2]), URI.create(w[3]));
		case "warnings":
			return w.length == 2 ? client.getWarnings(id(w[1])) : w.length == 3 ? client.getWarnings(id(w[1]), id(w[2])) : client.getWarnings(id(w[1]), id(w[2]), URI.create(w[3]));
		case "infos":
			return w.length == 2 ? client.getInfos(id(w[1])) : w.length == 3 ? client.getInfos(id(w[1]), id(w[2])) : client.getInfos(id(w[1]), id(w[2]), URI.create(w[3]));
		case "watchdog":
			client.watchdog();
			return "server answered";
		case "reset":
			client.reset();
			return "reset";
		case "close":
			client.close();
			return "closed";
		default:
			return "unknown command " + w[0];
		}
	}
}
