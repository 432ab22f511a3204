/*
 * Stand-in for the Facebook SDK 3 SessionState: the states a stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
