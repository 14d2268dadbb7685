/*
 * Carries an HTTP status code and an optional parsed error map alongside the message. Status is -1
 * when only a message is given, and 0 with a null map when built from a cause.
 */
package com.ralrelix.logging.capture.rest;

import java.util.Map;

public class RestException extends Exception {
	int status;
	Map<String, Object> error;

	public RestException(String msg) {
		this(msg, -1);
	}

	public RestException(String msg, int status) {
		this(msg, status, null);
	}

	public RestException(String msg, int status, Map<String, Object> jsonResponse) {
		super(msg);
		this.status = status;
		this.error = jsonResponse;
	}

	public RestException(String msg, Throwable t) {
		super(msg, t);
	}

	public int getStatusCode() {
		return this.status;
	}

	public Map<String, Object> getError() {
		return this.error;
	}
}
