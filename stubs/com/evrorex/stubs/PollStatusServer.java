package com.evrorex.stubs;

import com.evrorex.service.util.ParserHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the poll status server, which is not to be had here. It answers
 * GET /polls/status?pollcode=CODE on this machine from a JSON file whose "polls" object holds the
 * polls (assets/config.json is such a file): {"success":"true","results":POLL} for the poll with
 * that code, else {"success":"false"}. The file is read again for every request.
 */
public class PollStatusServer {

	public static HttpServer start(int port, final File pollsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/polls/status", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String code = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("pollcode="))
						code = URLDecoder.decode(pair.substring("pollcode=".length()), "UTF-8");
				}
				ObjectNode answer = ParserHelper.getObjectMapper().createObjectNode().put("success", "false");
				for (JsonNode poll : ParserHelper.getObjectMapper().readTree(pollsFile).path("polls")) {
					if (poll.path("pollCode").asText().equals(code))
						answer.put("success", "true").set("results", poll);
				}
				byte[] body = answer.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	/**
	 * Arguments: the port and the polls file.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Poll status server on http://127.0.0.1:" + args[0] + "/polls/status");
	}
}
