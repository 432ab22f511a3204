/*
 * Stand-in for the Facebook SDK 3 SessionState enum. The states a stand-in Session can be in;
 * the app's callbacks only ask isOpened() and isClosed().
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	/** True for OPENED and OPENED_TOKEN_UPDATED. */
	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/** True for CLOSED and CLOSED_LOGIN_FAILED. */
	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
