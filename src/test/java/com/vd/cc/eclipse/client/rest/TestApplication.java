package com.vd.cc.eclipse.client.rest;

import com.vd.cc.eclipse.client.rest.preferences.PreferencePageTest;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the tests on the UI thread of a started workbench, inside the example host (whose
 * perspective it opens); prints "N passed, N failed" last and fails the run on a failure.
 */
public class TestApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "com.vd.cc.example.perspective";
			}

			@Override
			public void postStartup() {
				display.asyncExec(() -> {
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result[0] = junit.run(PluginTest.class, PreferencePageTest.class, ClientTest.class);
					PlatformUI.getWorkbench().close();
				});
			}
		});
		System.out.println((result[0].getRunCount() - result[0].getFailureCount()) + " passed, " + result[0].getFailureCount() + " failed");
		return result[0].wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
