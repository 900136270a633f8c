/*
 * Sends form posts to the backend over HttpURLConnection and reads its JSON replies.
 * HttpPostRequest builds a form-encoded body from the pairs, posts it and returns the whole reply
 * as UTF-8 text. The other methods take that text and parse it again on each call through parse().
 * parse() turns a null or unparseable reply into null, so callers get false or null instead of an
 * exception.
 */
package com.obleren.library;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts forms to the backend and reads its JSON answers, which carry "success" and "message".
 */
public class B2HTTPRequest {

	/**
	 * Posts the pairs form-encoded and returns the answer's body. An answer other than 2xx throws
	 * ClientProtocolException; no connection throws IOException.
	 */
	public static String HttpPostRequest(String url, List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : nameValuePairs) {
			// The '&' goes only between pairs, so [a=1, b=2] gives "a=1&b=2" with no leading or
			// trailing separator, and an empty list posts an empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			// A null value is sent as an empty field, "name=", so the key still reaches the
			// server.
			form.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status outside 200–299, e.g. 404 or 500, ends here without reading the body; the
			// finally block still disconnects.
			if (status < 200 || status >= 300) {
				throw new ClientProtocolException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 and collects the chunks in memory. The whole reply is
			// decoded only at the end, so a multi-byte UTF-8 character split across two 4096-byte
			// reads is not broken.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The answer as JSON, or null where there is no answer or it is no JSON object. */
	private static JSONObject parse(String response) {
		try {
			return response == null ? null : new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean wasSuccessful(String response) {
		JSONObject json = parse(response);
		// A reply with no "success" key, or one that is not a JSON object, counts as a failure.
		return json != null && json.optBoolean("success", false);
	}

	public static String getMessage(String response) {
		return (String) getValue(response, "message");
	}

	public static Object getValue(String response, String key) {
		JSONObject json = parse(response);
		// isNull is true both for a missing key and for a JSON null, so either case comes back as
		// Java null and never as JSONObject.NULL.
		return json == null || json.isNull(key) ? null : json.opt(key);
	}

	public static JSONObject getObject(String response, String key) {
		JSONObject json = parse(response);
		// Null when the key is missing or holds something other than a JSON object.
		return json == null ? null : json.optJSONObject(key);
	}
}
