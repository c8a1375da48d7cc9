package com.evrorex.service.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP GET and form POST requests. Call it off the UI thread.
 */
public class HttpClientHelper {

	private static HttpClientHelper instance = new HttpClientHelper();

	public static HttpClientHelper getInstance() {
		return instance;
	}

	/**
	 * The response body as UTF-8 text; an error status throws IOException.
	 */
	public String getDataAsString(String url) throws IOException {
		return read(open(url));
	}

	/**
	 * Posts the parameters as a URL-encoded form (a null value is sent empty); the response body
	 * as UTF-8 text, an error status throws IOException.
	 */
	public String postData(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params)
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
				.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
		HttpURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		return read(connection);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOHelper.copy(in, out);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
