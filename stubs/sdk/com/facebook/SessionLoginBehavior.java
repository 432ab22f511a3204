/*
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior: the stand-in Session opens at once
 * whatever behaviour is asked.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
