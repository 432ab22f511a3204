/*
 * Stand-in for the Facebook SDK 3 Response: the app only receives it.
 */
package com.facebook;

public class Response {
}
