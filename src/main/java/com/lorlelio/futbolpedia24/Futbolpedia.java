package com.lorlelio.futbolpedia24;

import android.app.Activity;
import android.app.Application;

import com.gamethrive.GameThrive;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;

/**
 * The application: sets up the image loader once and builds the push client for the activities.
 */
public class Futbolpedia extends Application {

	private static final String GAMETHRIVE_APP_ID = "00000000-0000-0000-0000-000000000000";

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderUtils.init(this);
	}

	public static GameThrive newGameThrive(Activity activity, GameThrive.NotificationOpenedHandler handler) {
		return new GameThrive(activity, GAMETHRIVE_APP_ID, handler);
	}
}
