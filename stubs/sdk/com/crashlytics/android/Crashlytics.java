/*
 * Stand-in for the Crashlytics crash reporting SDK. Nothing is reported; start only logs.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "stand-in Crashlytics: crash reporting is off");
	}
}
