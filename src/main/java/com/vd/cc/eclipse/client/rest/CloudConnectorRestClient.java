/*
 * Adapts the remote cloud connector API to the Eclipse workbench: each call fetches, or builds and
 * caches, a CloudConnector for the host set in the plug-in preferences, then delegates to it.
 * Login data comes from secure storage per host. When it is missing, or a call is refused with a
 * SecurityException, it comes from a dialog shown on the UI thread, and the call is then retried.
 * A preference listener pushes timeout changes into cached connectors and drops them on any other
 * change. Each instance registers itself with the Activator, whose stop closes it.
 */
package com.vd.cc.eclipse.client.rest;

import com.gs.vd.eclipse.core.dialog.CredentialsDialog;
import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.transformation.data.TransformationRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.auth.Credentials;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.jenerateit.util.StringTools;

public class CloudConnectorRestClient implements CloudConnectorI {

	private final IPropertyChangeListener propertyListener;
	
	
	/**
	 * Credentials handed to a connector for one host. The fields are filled from secure storage at
	 * construction and overwritten when the user enters new ones, so that same object carries the
	 * new values.
	 */
	public static class CCCredentials implements Credentials {
		
		String userName = null;
		String password = null;
		final String host;
		
		public CCCredentials(String host) {
			this.host = host;
			try {
				this.userName = getHostNode().get("username", null);
				this.password = getHostNode().get("password", null);
			} catch (StorageException e1) {
				// A failed read is logged and leaves both values null, so the first
				// getUserPrincipal call opens the dialog.
				Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while read secure preference", e1));
				this.userName = null;
				this.password = null;
			}
		}
		
		@Override
		public Principal getUserPrincipal() {
			
			// When StringTools.isText rejects the user name, the dialog opens. Cancelling it
			// throws, so this method can end in a RuntimeException instead of returning.
			if (StringTools.isText(userName) == false) {
				requestUserCredentials();
			}
			
			// Null is returned when the dialog was confirmed with no usable user name.
			return StringTools.isText(userName) ? new Principal() {
				@Override
				public String getName() {
					return userName;
				}
			} : null;
		}

		@Override
		public String getPassword() {
			return this.password;
		}
		
		/**
		 * syncExec runs the dialog on the display thread and blocks the caller until it closes, so
		 * the fields are settled when this method returns. The AtomicBoolean carries the cancel
		 * result out of the runnable.
		 */
		private void requestUserCredentials() {
			final Display d = Display.getDefault();
			final AtomicBoolean cancel = new AtomicBoolean(false);
			
			d.syncExec(new Runnable() {
				@Override
				public void run() {
					// The dialog is prefilled with the current values, which may be null.
					CredentialsDialog cd = new CredentialsDialog(d.getActiveShell(), host, userName, password);
					if (cd.open() == Window.OK) {
						userName = cd.getUserName();
						password = cd.getPassword();
						if (cd.isSave()) {
							try {
								getHostNode().put("username", userName, false);
								// Only the password is stored encrypted, because the third
								// argument is true here and false for the user name.
								getHostNode().put("password", password, true);
							} catch (StorageException e) {
								Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while write to secure preferences", e));
								// On a failed write both entries are removed, so storage is not
								// left holding only one of the pair.
								getHostNode().remove("username");
								getHostNode().remove("password");
							}
						} else {
							// Declining to save also removes any pair stored earlier. The next
							// CCCredentials built for this host then reads nulls and prompts
							// again.
							getHostNode().remove("username");
							getHostNode().remove("password");
						}
					} else {
						cancel.set(true);
					}
				}
			});
			// A cancel becomes an unchecked exception, which ends the retry recursion in the outer
			// class's methods.
			if (cancel.get()) {
				throw new RuntimeException(Messages.CloudConnectorRestClient_7);
			}
		}
		
		final ISecurePreferences getHostNode() {
			// Gives one child node per host under the node that Activator opens in start.
			return Activator.getDefault().getCredentialsNode().node(this.host);
		}
	}
	
	/**
	 * Pairs a connector with the credentials object it was built with, so a refused call can
	 * prompt on exactly that object.
	 */
	private class CloudConnectorContainer {
		
		private final CCCredentials credentials;
		private final CloudConnector connector;
		
		public CloudConnectorContainer(CCCredentials credentials, CloudConnector connector) {
			this.credentials = credentials;
			this.connector = connector;
		}
		
	}
	
	/**
	 * Cache keyed by host name alone. It is guarded by this instance's lock, through the
	 * synchronized methods and the listener's synchronized block.
	 */
	private final Map<String, CloudConnectorContainer> connectors = new LinkedHashMap<String, CloudConnectorContainer>();  
	
	public CloudConnectorRestClient() {
		this.propertyListener = new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Timeout changes are pushed into existing connectors in place; any other
				// preference change resets and drops every cached connector so that the next call
				// rebuilds them from current settings.
				// The connectors are read and cleared under the client's lock, as getCloudConnector fills them.
				synchronized (CloudConnectorRestClient.this) {
					// If the new value is not numeric, Integer.parseInt throws
					// NumberFormatException out of the listener.
					if (e.getProperty().compareTo(Initializer.CONNECT_TIMEOUT) == 0) {
						for (CloudConnectorContainer ccc : connectors.values()) {
							// The new value is an Integer from setValue, a String from setToDefault.
							ccc.connector.setConnectionTimeout(Integer.parseInt(e.getNewValue().toString()));
						}
					} else if (e.getProperty().compareTo(Initializer.READ_TIMEOUT) == 0) {
						for (CloudConnectorContainer ccc : connectors.values()) {
							ccc.connector.setReadTimeout(Integer.parseInt(e.getNewValue().toString()));
						}
					} else {
						for (CloudConnectorContainer ccc : connectors.values()) {
							// A failing reset is logged and the loop continues. The map is cleared
							// regardless.
							try {
								ccc.connector.reset();
							} catch (Exception e2) {
								Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while reset the Cloud-Connector instance", e2));
							}
						}
						connectors.clear();
					}
				}
			}
		};
		// Both registrations need a started plug-in, since getDefault is only set in
		// Activator.start.
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.propertyListener);
		Activator.getDefault().allConnections.add(this);
	}
	
	
	
	/**
	 * Reads the host preference on each call and builds a connector only on a cache miss. Because
	 * the method is synchronized, two threads cannot both build one for the same host.
	 */
	private synchronized CloudConnectorContainer getCloudConnector() throws IOException {
		final String host = Activator.getDefault().getPreferenceStore().getString(Initializer.HOST);
		if (connectors.containsKey(host) == false) {
			try {
				CCCredentials credentials = new CCCredentials(host);
				// The scheme is https when the PROTOCOL preference is true, otherwise http. The
				// path is fixed, and user info, query and fragment are null. The timeouts come
				// from the same store the listener watches.
				CloudConnector cc = new CloudConnector(new URI(Activator.getDefault().getPreferenceStore().getBoolean(Initializer.PROTOCOL) ? "https" : "http",
						null,
						Activator.getDefault().getPreferenceStore().getString(Initializer.HOST),
						Activator.getDefault().getPreferenceStore().getInt(Initializer.PORT), //$NON-NLS-1$ //$NON-NLS-2$
						"/ccdelegate/1.0/jaxrs/", null, null), Activator.getDefault().getPreferenceStore().getInt(Initializer.CONNECT_TIMEOUT), Activator.getDefault().getPreferenceStore().getInt(Initializer.READ_TIMEOUT), credentials); //$NON-NLS-1$

				// The credentials are cached next to the connector that received them, so the
				// retry paths can prompt on that instance.
				this.connectors.put(host, new CloudConnectorContainer(credentials, cc));
			} catch (URISyntaxException e) {
				// A host or port that the URI constructor rejects surfaces as an IOException, with
				// the parser message appended.
				throw new IOException(Messages.CloudConnectorRestClient_16 + e.getMessage()); //$NON-NLS-1$
			}
		}
		return this.connectors.get(host);
	}

	@Override
	public synchronized void close() throws IOException {
		// A failure closing one connector is ignored, so the others still close. After clearing, a
		// later call builds a fresh connector through getCloudConnector.
		for (CloudConnectorContainer ccc : this.connectors.values()) {
			try {
				ccc.connector.close();
			} catch (Exception e) {
				// just proceed
			}
		}
		this.connectors.clear();
	}

	@Override
	public void reset() throws CloudConnectorException, SecurityException, IOException {
		// Resets only the connector for the current host, building it first if none is cached.
		getCloudConnector().connector.reset();
	}

	@Override
	public ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getProjects();
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getProjects();
		}
	}

	@Override
	public void startTransaction(Long projectId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			ccc.connector.startTransaction(projectId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// The retry fetches the connector again, so a cache cleared meanwhile by the listener
			// is rebuilt.
			startTransaction(projectId);
		}
	}

	@Override
	public LoadResultList load(Long projectId, Long creationScriptId, InputStream sourceXmi) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		// The model is read once, so that the retry after a refusal sends it again in full.
		final byte[] source = sourceXmi.readAllBytes();
		try {
			return ccc.connector.load(projectId, creationScriptId, new ByteArrayInputStream(source));
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return load(projectId, creationScriptId, new ByteArrayInputStream(source));
		}
	}

	@Override
	public TransformationResult transform(Long projectId, Long templateScriptId, URI filenameFilter,
			TransformationRequest arguments, InputStream targetXmi) throws CloudConnectorException, TargetNotCachedException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		// The model, if any, is read once, so that the retry after a refusal sends it again in full.
		final byte[] target = targetXmi == null ? null : targetXmi.readAllBytes();
		try {
			// A null model is forwarded as null, both on the first try and on the retry.
			return ccc.connector.transform(projectId, templateScriptId, filenameFilter, arguments, target == null ? null : new ByteArrayInputStream(target));
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return transform(projectId, templateScriptId, filenameFilter, arguments, target == null ? null : new ByteArrayInputStream(target));
		}
	}

	@Override
	public InputStream getTargetContent(Long projectId, Long templateScriptId, URI filename) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			// The returned stream is passed to the caller unread. Closing it is left to the
			// caller.
			return ccc.connector.getTargetContent(projectId, templateScriptId, filename);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getTargetContent(projectId, templateScriptId, filename);
		}
	}

	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId);
		} catch(SecurityException e) {
			// The overloads with one, two and three arguments differ only in the filter handed to
			// the connector.
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId, templateScriptId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId, templateScriptId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId, templateScriptId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId, templateScriptId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId, templateScriptId);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId, templateScriptId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getErrors(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId, templateScriptId, filenameFilter);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId, templateScriptId, filenameFilter);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId, templateScriptId, filenameFilter);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId, templateScriptId, filenameFilter);
		}
	}

	@Override
	public com.vd.communication.data.Messages getInfos(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId, templateScriptId, filenameFilter);
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId, templateScriptId, filenameFilter);
		}
	}

	@Override
	public void watchdog() throws CloudConnectorException, SecurityException, IOException {
		CloudConnectorContainer ccc = getCloudConnector();
		try {
			ccc.connector.watchdog();
		} catch(SecurityException e) {
			ccc.credentials.requestUserCredentials();
			// The check is retried after new credentials, just like the calls that return data.
			watchdog();
		}
	}

}
