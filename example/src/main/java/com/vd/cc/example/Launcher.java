package com.vd.cc.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with every bundle on the class path, as an Eclipse installation would.
 * Arguments: the work folder (workspace, configuration and secure storage; default "work") and the
 * application to run (default the example's).
 */
public final class Launcher {

	/** The bundles started, and at which level, as in Eclipse's own configuration. */
	private static final Map<String, String> START = Map.of(
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.common", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		File work = new File(args.length > 0 ? args[0] : "work").getAbsoluteFile();
		StringBuilder bundles = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			URL manifest = file.isDirectory() ? new File(file, "META-INF/MANIFEST.MF").toURI().toURL() : new URL("jar:" + file.toURI() + "!/META-INF/MANIFEST.MF");
			String name;
			try (InputStream in = manifest.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			} catch (IOException e) {
				continue; // not a bundle
			}
			name = name == null ? "org.eclipse.osgi" : name.split(";")[0].trim();
			if (!name.equals("org.eclipse.osgi")) {
				bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(file.toURI()).append(START.getOrDefault(name, ""));
			}
		}
		// The master password of the secure storage, made once per work folder.
		File password = new File(work, "password");
		if (!password.exists()) {
			work.mkdirs();
			Files.writeString(password.toPath(), UUID.randomUUID().toString());
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.clean", "true");
		properties.put("eclipse.noRegistryCache", "true");
		properties.put("osgi.install.area", work.toURI().toString());
		properties.put("osgi.configuration.area", new File(work, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(work, "workspace").toURI().toString());
		properties.put("osgi.user.area", new File(work, "user").toURI().toString());
		properties.put("eclipse.application", args.length > 1 ? args[1] : "com.vd.cc.example.app");
		properties.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[] {
				"-eclipse.keyring", new File(work, "secure_storage").getPath(), "-eclipse.password", password.getPath() }, null);
		System.exit(Integer.valueOf(0).equals(result) ? 0 : 1);
	}
}
