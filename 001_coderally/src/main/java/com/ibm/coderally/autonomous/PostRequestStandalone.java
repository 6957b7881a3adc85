/*
 * Builds a form body from name/value pairs, POSTs it once with sendRequest, and keeps the status
 * code and body for the getters. Every addArgument call must come before sendRequest. Before
 * sending, getResponseCode answers 0 and getResponse null.
 */
package com.ibm.coderally.autonomous;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form POST to a URL: the arguments are sent as application/x-www-form-urlencoded, and the
 * response code and body are kept.
 */
public class PostRequestStandalone {

	private final URL url;
	private final StringBuilder form = new StringBuilder();
	private int responseCode;
	private String response;

	public PostRequestStandalone(URL url) {
		this.url = url;
	}

	/**
	 * Names and values are percent-encoded as UTF-8 and pairs joined by '&': adding a=1 then b="x
	 * y" gives a=1&b=x+y.
	 */
	public void addArgument(String name, String value) {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	public void sendRequest() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		responseCode = connection.getResponseCode();
		// Codes of 400 and up carry their body on the error stream, since getInputStream would
		// throw; a null stream leaves the response empty.
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (in != null) {
			in.close();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
