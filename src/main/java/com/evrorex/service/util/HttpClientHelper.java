package com.evrorex.service.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests. Call it off the UI thread.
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
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOHelper.copy(in, out);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
