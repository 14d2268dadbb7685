/*
 * Sends HTTP requests and turns non-2xx replies into RestException. Each call runs prepare (open,
 * method, extra headers, Content-Type, Authorization), writes the body, then handleStatus reads
 * the status; on success the response is drained and closed. The extra headers and Authentication
 * set through the setters apply to every later request from this instance.
 */
package com.ralrelix.logging.capture.rest;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Requester {
	private static final String LOG_TAG = "----- Rest";
	protected Authentication auth;

	/**
	 * Kept in insertion order, so headers go onto each connection in the order they were first
	 * added; putting an existing key replaces its value but keeps its place.
	 */
	protected Map<String, String> extraHeaders = new LinkedHashMap<String, String>();

	boolean logRequests = false;
	boolean logResponses = false;
	boolean logErrors = true;
	int bodyLimit = 2000;

	public void setAuth(Authentication auth) {
		this.auth = auth;
	}

	public void setExtraHeader(String header, String value) {
		extraHeaders.put(header, value);
	}

	public void clearExtraHeaders() {
		extraHeaders.clear();
	}

	public void setLogOptions(boolean logRequests, boolean logResponses, int bodyLimit, boolean logErrors) {
		this.logRequests = logRequests;
		this.logResponses = logResponses;
		this.logErrors = logErrors;
		this.bodyLimit = bodyLimit;
	}

	public void setLogRequests(boolean logRequests) {
		this.logRequests = logRequests;
	}

	public void setLogResponses(boolean logResponses) {
		this.logResponses = logResponses;
	}

	public void setLogErrors(boolean logErrors) {
		this.logErrors = logErrors;
	}

	public void put(String url, File body, String contentType) throws IOException, RestException {
		if (logRequests) {
			Log.d(LOG_TAG, "PUT " + url + "  " + (body != null ? body.length() : null));
		}
		HttpURLConnection conn = prepare("PUT", url, contentType);
		writeBody(url, body, conn);
		// getResponseCode sends the request and reads the status, so a non-2xx status throws here
		// before the response body is touched.
		handleStatus(conn);
		// Reading the response to its end and closing it frees the connection for reuse.
		InputStream is = conn.getInputStream();
		consumeRemaining(is);
		is.close();
	}

	protected void writeBody(String url, File body, HttpURLConnection conn) throws IOException {
		// The file is opened before setDoOutput, and both streams are closed in reverse order even
		// when copying fails.
		FileInputStream in = new FileInputStream(body);
		try {
			byte[] buf = new byte[16384];
			int count;
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			try {
				while ((count = in.read(buf)) > 0) {
					os.write(buf, 0, count);
				}
			} finally {
				os.close();
			}
		} finally {
			in.close();
		}
	}

	protected void handleStatus(HttpURLConnection conn) throws IOException, RestException {
		int status = conn.getResponseCode();
		// The 2xx range is inclusive: 200 and 299 pass, while 199 and 300 go to handleErrorStatus.
		if (status < 200 || status > 299) {
			handleErrorStatus(conn, status);
		}
	}

	/**
	 * Handle a failure status code from the server.
	 */
	protected <T> T handleErrorStatus(HttpURLConnection conn, int status) throws RestException, IOException {
		// Never returns normally, since it always ends by throwing; the generic return type lets
		// callers use it as the value of a return of any type.
		Map<String, Object> error = null;
		InputStream is = conn.getErrorStream();
		try {
			// The body is read only for logging; a null error stream or a failed read is swallowed
			// by the catch below, and the exception is still thrown.
			String body = this.readString(is);
			if (logErrors) {
				Log.e(LOG_TAG, "Error " + status + " on " + conn.getURL() + " response body: ");
				Log.d(LOG_TAG, body);
			}

		} catch (Throwable e) {
			// Ignore errors trying to read the response body
		} finally {
			if (is != null) {
				is.close();
			}
		}

		throw new RestException(status + ": " + conn.getResponseMessage(), status, error);
	}

	protected HttpURLConnection prepare(String method, String url, String contentType) throws IOException {
		HttpURLConnection conn = prepare(method, url);
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		return conn;
	}

	protected HttpURLConnection prepare(String method, String url) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod(method);
		for (Map.Entry<String, String> entry : this.extraHeaders.entrySet()) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}

		// Authorization is set after the extra headers, so it replaces an extra header of that
		// name; with no auth, or a null header, the extra one stays.
		if (auth != null) {
			String authHeader = auth.getAuthHeader();
			if (authHeader != null) {
				conn.setRequestProperty("Authorization", authHeader);
			}
		}
		return conn;
	}

	protected HttpURLConnection open(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		return conn;
	}

	public String readString(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, "UTF8");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) >= 0) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	private void consumeRemaining(InputStream is) {
		try {
			// Reading one byte first avoids allocating the 4 KiB buffer when nothing is left, and
			// IOExceptions while draining are ignored.
			if (is.read() == -1) {
				// stream is at end already
				return;
			}
			byte[] block = new byte[4096];
			while (is.read(block) != -1) {}
		} catch (IOException e) {
			// Couldn't consume? Whatever.
		}
	}

	public String limit(String s) {
		if (s == null) {
			return null;
		}
		// With bodyLimit 2000, a 2500-character string comes back as its first 2000 characters, a
		// 1500-character one unchanged, and null stays null.
		if (s.length() < bodyLimit) {
			return s;
		}
		return s.substring(0, bodyLimit);
	}
}
