/*
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior enum. Only carried by Session.OpenRequest;
 * the stand-in Session opens at once whatever behaviour is chosen.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SSO_ONLY,
	SUPPRESS_SSO
}
