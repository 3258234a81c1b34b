/* Stand-in for the maker's library (see README): a REST client of the stand-in server, com.vd.cc.server. */
package com.vd.cc.client.rest;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.apache.http.auth.Credentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends each call to the server under the base URI. The credentials are read on every request, so
 * values changed in them are used at once; the server keeps its state per caller in a cookie.
 */
public class CloudConnector implements CloudConnectorI {

	private final URI base;
	private final Credentials credentials;
	private final CloseableHttpClient client = HttpClients.createDefault();
	private volatile int connectionTimeout;
	private volatile int readTimeout;

	public CloudConnector(URI base, int connectionTimeout, int readTimeout, Credentials credentials) {
		this.base = base;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.credentials = credentials;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/** @param query pairs of name and value; a null value is left out */
	private URI uri(String path, Object... query) throws IOException {
		try {
			URIBuilder builder = new URIBuilder(this.base.resolve(path));
			for (int i = 0; i < query.length; i += 2) {
				if (query[i + 1] != null) {
					builder.addParameter(query[i].toString(), query[i + 1].toString());
				}
			}
			return builder.build();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private byte[] send(HttpRequestBase request) throws CloudConnectorException, IOException {
		request.setConfig(RequestConfig.custom().setConnectTimeout(this.connectionTimeout).setSocketTimeout(this.readTimeout).build());
		String user = this.credentials.getUserPrincipal().getName() + ":" + this.credentials.getPassword();
		request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		try (CloseableHttpResponse response = this.client.execute(request)) {
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			String text = new String(body, StandardCharsets.UTF_8);
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				return body;
			case HttpStatus.SC_UNAUTHORIZED:
			case HttpStatus.SC_FORBIDDEN:
				throw new SecurityException(text);
			case HttpStatus.SC_CONFLICT:
				throw new TargetNotCachedException(text);
			default:
				throw new CloudConnectorException(text);
			}
		}
	}

	private List<String> lines(HttpRequestBase request) throws CloudConnectorException, IOException {
		return new String(send(request), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
	}

	private static HttpPost post(URI uri, InputStream body) {
		HttpPost post = new HttpPost(uri);
		if (body != null) {
			post.setEntity(new InputStreamEntity(body));
		}
		return post;
	}

	private Messages messages(String kind, Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, IOException {
		return new Messages(lines(new HttpGet(uri("projects/" + projectId + "/" + kind, "templateScript", templateScriptId, "filter", filenameFilter))));
	}

	@Override
	public void reset() throws CloudConnectorException, IOException {
		send(new HttpPost(uri("reset")));
	}

	@Override
	public void close() throws IOException {
		this.client.close();
	}

	@Override
	public ProjectList getProjects() throws CloudConnectorException, IOException {
		Map<Long, String> projects = new LinkedHashMap<>();
		for (String line : lines(new HttpGet(uri("projects")))) {
			String[] idAndName = line.split(" ", 2);
			projects.put(Long.valueOf(idAndName[0]), idAndName[1]);
		}
		return new ProjectList(projects);
	}

	@Override
	public void startTransaction(Long projectId) throws CloudConnectorException, IOException {
		send(new HttpPost(uri("projects/" + projectId + "/transaction")));
	}

	@Override
	public LoadResultList load(Long projectId, Long creationScriptId, InputStream sourceXmi) throws CloudConnectorException, IOException {
		return new LoadResultList(lines(post(uri("projects/" + projectId + "/load", "creationScript", creationScriptId), sourceXmi)));
	}

	@Override
	public TransformationResult transform(Long projectId, Long templateScriptId, URI filenameFilter, TransformationRequest arguments, InputStream targetXmi)
			throws CloudConnectorException, IOException {
		List<Object> query = new ArrayList<>(Arrays.asList("templateScript", templateScriptId, "filter", filenameFilter));
		if (arguments != null) {
			arguments.arguments().forEach((name, value) -> query.addAll(List.of("arg." + name, value)));
		}
		return new TransformationResult(lines(post(uri("projects/" + projectId + "/transform", query.toArray()), targetXmi)).stream().map(URI::create).collect(Collectors.toList()));
	}

	@Override
	public InputStream getTargetContent(Long projectId, Long templateScriptId, URI filename) throws CloudConnectorException, IOException {
		return new ByteArrayInputStream(send(new HttpGet(uri("projects/" + projectId + "/content", "templateScript", templateScriptId, "file", filename))));
	}

	@Override
	public Messages getErrors(Long projectId) throws CloudConnectorException, IOException {
		return messages("errors", projectId, null, null);
	}

	@Override
	public Messages getWarnings(Long projectId) throws CloudConnectorException, IOException {
		return messages("warnings", projectId, null, null);
	}

	@Override
	public Messages getInfos(Long projectId) throws CloudConnectorException, IOException {
		return messages("infos", projectId, null, null);
	}

	@Override
	public Messages getErrors(Long projectId, Long templateScriptId) throws CloudConnectorException, IOException {
		return messages("errors", projectId, templateScriptId, null);
	}

	@Override
	public Messages getWarnings(Long projectId, Long templateScriptId) throws CloudConnectorException, IOException {
		return messages("warnings", projectId, templateScriptId, null);
	}

	@Override
	public Messages getInfos(Long projectId, Long templateScriptId) throws CloudConnectorException, IOException {
		return messages("infos", projectId, templateScriptId, null);
	}

	@Override
	public Messages getErrors(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, IOException {
		return messages("errors", projectId, templateScriptId, filenameFilter);
	}

	@Override
	public Messages getWarnings(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, IOException {
		return messages("warnings", projectId, templateScriptId, filenameFilter);
	}

	@Override
	public Messages getInfos(Long projectId, Long templateScriptId, URI filenameFilter) throws CloudConnectorException, IOException {
		return messages("infos", projectId, templateScriptId, filenameFilter);
	}

	@Override
	public void watchdog() throws CloudConnectorException, IOException {
		send(new HttpGet(uri("watchdog")));
	}
}
