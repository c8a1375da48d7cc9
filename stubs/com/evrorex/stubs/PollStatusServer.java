package com.evrorex.stubs;

import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the poll server, which is not to be had here. It answers on this machine from a
 * JSON file whose "polls" object holds the polls (assets/config.json is such a file), read again
 * for every request:
 * GET /polls/status?pollcode=CODE with {"success":"true","results":POLL} for the poll with that
 * code, else {"success":"false"};
 * POST /polls/vote (form pollId, pollAnswerId: answer ids joined by commas) with
 * {"success":"true"} when that poll has each of those answers, else {"success":"false"}.
 */
public class PollStatusServer {

	public static HttpServer start(int port, final File pollsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/polls/status", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String code = param(exchange.getRequestURI().getRawQuery(), "pollcode");
				ObjectNode answer = ParserHelper.getObjectMapper().createObjectNode().put("success", "false");
				for (JsonNode poll : ParserHelper.getObjectMapper().readTree(pollsFile).path("polls")) {
					if (poll.path("pollCode").asText().equals(code))
						answer.put("success", "true").set("results", poll);
				}
				send(exchange, answer);
			}
		});
		server.createContext("/polls/vote", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				IOHelper.copy(exchange.getRequestBody(), body);
				String form = body.toString("UTF-8");
				String answerIds = param(form, "pollAnswerId");
				boolean taken = false;
				for (JsonNode poll : ParserHelper.getObjectMapper().readTree(pollsFile).path("polls")) {
					if (poll.path("pollId").asText().equals(param(form, "pollId")) && answerIds != null && !answerIds.isEmpty()) {
						taken = true;
						for (String id : answerIds.split(","))
							taken &= poll.path("pollAnswers").findValuesAsText("answerId").contains(id);
					}
				}
				send(exchange, ParserHelper.getObjectMapper().createObjectNode().put("success", String.valueOf(taken)));
			}
		});
		server.start();
		return server;
	}

	/**
	 * The decoded value of name in a URL-encoded form or query, or null.
	 */
	private static String param(String form, String name) throws IOException {
		for (String pair : form == null ? new String[0] : form.split("&")) {
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		}
		return null;
	}

	private static void send(HttpExchange exchange, ObjectNode answer) throws IOException {
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Arguments: the port and the polls file.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Poll server on http://127.0.0.1:" + args[0] + "/polls/status and /polls/vote");
	}
}
