package com.vd.cc.eclipse.client.rest;

import com.gs.vd.eclipse.core.dialog.CredentialsDialog;
import com.sun.net.httpserver.HttpServer;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;
import com.vd.cc.server.StandInServer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** What the tests share: a stand-in server the preferences point at, and a user's hand on the UI. */
public abstract class TestSupport {

	public static final String USER = "tester";

	/** Starts a stand-in server with the password and projects on a free port; the preferences point at it. */
	protected static HttpServer serve(String password, String... projects) throws Exception {
		HttpServer server = StandInServer.start(0, USER, password, projects);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(Initializer.PROTOCOL, false);
		store.setValue(Initializer.HOST, "localhost");
		store.setValue(Initializer.PORT, server.getAddress().getPort());
		return server;
	}

	protected static void resetPreferences() {
		for (String key : new String[] { Initializer.PROTOCOL, Initializer.HOST, Initializer.PORT, Initializer.CONNECT_TIMEOUT, Initializer.READ_TIMEOUT }) {
			Activator.getDefault().getPreferenceStore().setToDefault(key);
		}
	}

	protected static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
		if (type.isInstance(control) && test.test(type.cast(control))) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = find(child, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks a button; a check box changes its state first. */
	protected static void press(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	protected static Button dialogButton(Control control, int id) {
		return find(control, Button.class, b -> Integer.valueOf(id).equals(b.getData()));
	}

	/** Answers the next credentials dialog as a user would, once it is open. */
	protected static void answerDialog(String userName, String password, boolean save, boolean ok) {
		Display display = Display.getCurrent();
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof CredentialsDialog) {
						find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0).setText(userName);
						find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText(password);
						find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).setSelection(save);
						press(dialogButton(shell, ok ? IDialogConstants.OK_ID : IDialogConstants.CANCEL_ID));
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	/** Makes the call off the UI thread, as a calling plug-in's job would, while the UI goes on. */
	protected static <T> T offUi(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}
}
