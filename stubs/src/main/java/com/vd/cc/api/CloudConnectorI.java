/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.cc.api;

import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.transformation.data.TransformationRequest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/** The calls a client makes on a Cloud Connector server. */
public interface CloudConnectorI extends Closeable {

	void reset() throws CloudConnectorException, SecurityException, IOException;

	ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException;

	void startTransaction(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	LoadResultList load(Long projectId, Long creationScriptId, InputStream sourceXmi) throws CloudConnectorException, SecurityException, IOException;

	TransformationResult transform(Long projectId, Long templateScriptId, URI filenameFilter, TransformationRequest arguments, InputStream targetXmi)
			throws CloudConnectorException, TargetNotCachedException, SecurityException, IOException;

	InputStream getTargetContent(Long projectId, Long templateScriptId, URI filename) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long templateScriptId) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, SecurityException, IOException;

	void watchdog() throws CloudConnectorException, SecurityException, IOException;
}
