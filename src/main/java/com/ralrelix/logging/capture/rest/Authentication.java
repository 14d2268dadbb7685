package com.ralrelix.logging.capture.rest;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Authentication credentials to send with REST requests.
 */
public class Authentication {

	/**
	 * Get the header string to use for authentication headers. Return null for no header.
	 */
	public String getAuthHeader() {
		// A null return tells Requester.prepare to send no Authorization header at all.
		return null;
	}

	/**
	 * Authentication with a token.
	 */
	public static class TokenAuthentication  extends Authentication {
		String token;

		public TokenAuthentication(String token) {
			this.token = token;
		}

		@Override
		public String getAuthHeader() {
			// The header value is the literal prefix "Token " followed by the raw token, with no
			// encoding.
			return "Token " + token;
		}
	}

	/**
	 * Authentication via Google API key.
	 */
	public static class GoogleAuthentication  extends Authentication {
		String key;

		public GoogleAuthentication(String key) {
			this.key = key;
		}

		@Override
		public String getAuthHeader() {
			// Sent as the Authorization value in the form "key=<key>", unlike the token scheme.
			return "key=" + key;
		}
	}

	/**
	 * HTTP Basic username and password authentication.
	 */
	public static class PasswordAuthentication  extends Authentication {
		String user;
		String password;
		String userAgent = "Wendell";

		public PasswordAuthentication(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		public String getAuthHeader() {
			try {
				// The value is "Basic " plus Base64 of "user:password" in UTF-8. For example, "a"
				// and "b" become "Basic YTpi". NO_WRAP keeps the result on one line, because an
				// inserted newline would break the header.
				return "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				// Should never happen because UTF8 is a required encoding
				throw new RuntimeException(e);
			}
		}

		@Override
		public String toString() {
			return user + ":" + password;
		}
	}
}
