/*
 * Callers subclass this and override onPostExecute to use the result and statusCode. The
 * background step joins every map passed to execute into one URL-encoded body and posts it. It
 * then reads the whole answer whatever the status, so a JSON error reply still reaches
 * onPostExecute. serverAddress is read when each request starts, so changing it redirects later
 * requests.
 */
package com.zenleza.pandora.api;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the alarm server at serverAddress/module/action and hands the parsed JSON
 * answer (null on any failure) to onPostExecute on the main thread, with the HTTP status in
 * statusCode. A collection value is sent as a repeated field.
 */
public class PostRequest extends AsyncTask<HashMap, Void, JSONObject> {

	/**
	 * The server's address, from the system property pandora.server.
	 */
	public static String serverAddress = System.getProperty("pandora.server", "http://localhost:8080");

	/**
	 * Set on the background thread before the answer is read; it stays 0 when the request fails
	 * before a response code arrives.
	 */
	protected int statusCode;

	private final String mModule;
	private final String mAction;

	public PostRequest(String module, String action) {
		mModule = module;
		mAction = action;
	}

	@Override
	protected JSONObject doInBackground(HashMap... maps) {
		try {
			StringBuilder body = new StringBuilder();
			for (HashMap<?, ?> map : maps) {
				for (Map.Entry<?, ?> field : map.entrySet()) {
					Object value = field.getValue();
					// A value that is a collection becomes one field per item: key k with values a
					// and b encodes as k=a&k=b.
					Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singleton(value);
					for (Object item : values) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(String.valueOf(field.getKey()), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(item), "UTF-8"));
					}
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress + "/" + mModule + "/" + mAction).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			statusCode = connection.getResponseCode();
			// A status of 400 or above is read from the error stream, which may be null. In that
			// case the loop reads nothing, the empty text fails JSON parsing, and the result is
			// null.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1; ) {
				answer.write(buffer, 0, n);
			}
			connection.disconnect();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
	}
}
