/*
 * Stand-in for the Facebook SDK 3 Response. A plain holder of the outcome of a stand-in Request:
 * an error message when the request failed, null when it succeeded.
 */
package com.facebook;

public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	/** Why the request failed, or null on success. */
	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return error == null ? "Response{ok}" : "Response{error=" + error + "}";
	}
}
