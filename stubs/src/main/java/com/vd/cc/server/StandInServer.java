/*
 * Stand-in for the Cloud Connector server (see README), not the maker's server: it listens on this
 * machine only, under /ccdelegate/1.0/jaxrs/, takes one user and password by Basic auth and answers
 * each call from what it was sent. Its state lives in memory, per caller (a cookie) and project.
 */
package com.vd.cc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StandInServer implements HttpHandler {

	public static final String PATH = "/ccdelegate/1.0/jaxrs/";

	/** An element of a model: a tag with an optional name attribute. */
	private static final Pattern ELEMENT = Pattern.compile("<(\\w[\\w:.-]*)([^>]*)>");
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	private record Message(String kind, String script, String file, String text) {
	}

	private static class Project {
		String target = null;
		final List<Message> messages = new ArrayList<>();
		final Map<String, String> contents = new HashMap<>();
	}

	private final String authorization;
	private final List<String> projects;
	private final Map<String, Map<String, Project>> callers = new ConcurrentHashMap<>();

	private StandInServer(String user, String password, List<String> projects) {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.projects = projects;
	}

	/** Serves the projects, whose ids are 1, 2, ... in the given order, on the loopback address. */
	public static HttpServer start(int port, String user, String password, String... projects) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new StandInServer(user, password, Arrays.asList(projects)));
		server.start();
		return server;
	}

	/** Arguments: port, user, password, project names. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Cloud Connector stand-in listening on http://localhost:" + server.getAddress().getPort() + PATH);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Cloud Connector\"");
			status = 401;
			answer = "user name or password refused";
		} else {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String caller = cookie != null && cookie.startsWith("caller=") ? cookie.substring(7) : UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Set-Cookie", "caller=" + caller + "; Path=" + PATH);
			try {
				String model = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				answer = answer(caller, exchange.getRequestURI().getPath().substring(PATH.length()).split("/"), query(exchange.getRequestURI().getRawQuery()), model);
			} catch (NoSuchElementException e) {
				status = 404;
				answer = e.getMessage();
			} catch (IllegalStateException e) {
				status = 409;
				answer = e.getMessage();
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
		}
		return query;
	}

	private String answer(String caller, String[] path, Map<String, String> query, String model) {
		if (path.length == 1 && path[0].equals("watchdog")) {
			return "";
		} else if (path.length == 1 && path[0].equals("reset")) {
			this.callers.remove(caller);
			return "";
		} else if (path.length == 1 && path[0].equals("projects")) {
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < this.projects.size(); i++) {
				list.append(i + 1).append(' ').append(this.projects.get(i)).append('\n');
			}
			return list.toString();
		} else if (path.length != 3 || !path[0].equals("projects")) {
			throw new NoSuchElementException("no such call: " + String.join("/", path));
		}
		if (!path[1].matches("\\d+") || Long.parseLong(path[1]) < 1 || Long.parseLong(path[1]) > this.projects.size()) {
			throw new NoSuchElementException("unknown project id " + path[1]);
		}
		Map<String, Project> state = this.callers.computeIfAbsent(caller, c -> new ConcurrentHashMap<>());
		if (path[2].equals("transaction")) {
			state.put(path[1], new Project());
			return "";
		}
		Project project = state.computeIfAbsent(path[1], p -> new Project());
		String script = query.get(path[2].equals("load") ? "creationScript" : "templateScript");
		String filter = query.getOrDefault("filter", "");
		switch (path[2]) {
		case "load":
			return load(project, script, model);
		case "transform":
			return transform(project, script, filter, query, model);
		case "content":
			String content = project.contents.get(script + "/" + query.get("file"));
			if (content == null) {
				throw new NoSuchElementException("no target file " + query.get("file") + " of template script " + script);
			}
			return content;
		case "errors":
		case "warnings":
		case "infos":
			return project.messages.stream()
					.filter(m -> m.kind.equals(path[2]) && (script == null || script.equals(m.script)) && (m.file == null ? filter.isEmpty() : m.file.startsWith(filter)))
					.map(Message::text).collect(Collectors.joining("\n"));
		default:
			throw new NoSuchElementException("no such call: " + path[2]);
		}
	}

	/** The elements of a model as tag and name; the name is null where the element has none. */
	private static List<String[]> elements(String model) {
		List<String[]> elements = new ArrayList<>();
		Matcher element = ELEMENT.matcher(model);
		while (element.find()) {
			Matcher name = NAME.matcher(element.group(2));
			elements.add(new String[] { element.group(1), name.find() ? name.group(1) : null });
		}
		return elements;
	}

	/** Takes in each named element of the model; an element without a name is warned of. */
	private static String load(Project project, String script, String model) {
		StringBuilder loaded = new StringBuilder();
		for (String[] element : elements(model)) {
			if (element[1] != null) {
				loaded.append(element[0]).append(' ').append(element[1]).append('\n');
				project.messages.add(new Message("infos", script, null, "loaded " + element[0] + " " + element[1]));
			} else {
				project.messages.add(new Message("warnings", script, null, element[0] + " has no name"));
			}
		}
		if (loaded.length() == 0) {
			project.messages.add(new Message("errors", script, null, "the model holds no named element"));
		}
		return loaded.toString();
	}

	/**
	 * Makes one file, name.txt, for each named element of the target model, holding the element and
	 * the request's arguments; only files whose name starts with the filter are made.
	 */
	private static String transform(Project project, String script, String filter, Map<String, String> query, String model) {
		if (!model.isEmpty()) {
			project.target = model;
		} else if (project.target == null) {
			throw new IllegalStateException("no target model sent or kept for this project");
		}
		StringBuilder arguments = new StringBuilder();
		query.forEach((name, value) -> {
			if (name.startsWith("arg.")) {
				arguments.append(name.substring(4)).append('=').append(value).append('\n');
			}
		});
		StringBuilder files = new StringBuilder();
		for (String[] element : elements(project.target)) {
			String file = element[1] + ".txt";
			if (element[1] != null && file.startsWith(filter)) {
				project.contents.put(script + "/" + file, element[0] + " " + element[1] + "\n" + arguments);
				project.messages.add(new Message("infos", script, file, "generated " + file));
				files.append(file).append('\n');
			}
		}
		if (files.length() == 0) {
			project.messages.add(new Message("errors", script, filter, "no target file made for filter '" + filter + "'"));
		}
		return files.toString();
	}
}
