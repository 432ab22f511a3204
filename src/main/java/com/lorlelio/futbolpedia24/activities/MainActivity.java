/*
 * Acts as the signed-in hub: each button either swaps the fragment in the content area or starts
 * another screen, and logout clears the stored user and returns to login. Home and the searches go
 * through showContent, which replaces whatever fragment the content view holds. The status editor
 * is started for a result, so a successful post reloads the home stream. Analytics tracking
 * follows the activity's start and stop.
 */
package com.lorlelio.futbolpedia24.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.fragments.StreamListFragment;
import com.lorlelio.futbolpedia24.fragments.UserSearchFragment;

/**
 * Where every sign-in ends: the home stream, the player and agent searches, and the way to the
 * other screens.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Marks the status editor's result in onActivityResult; any other request code falls through
	 * to the superclass.
	 */
	private static final int STATUS_EDITOR_REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHome();
			}
		});

		findViewById(R.id.playersButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch(User.USER_TYPE_PLAYER);
			}
		});

		findViewById(R.id.agentsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch(User.USER_TYPE_AGENT);
			}
		});

		findViewById(R.id.writeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, StatusEditorActivity.class);
				startActivityForResult(intent, STATUS_EDITOR_REQUEST_CODE);
			}
		});

		findViewById(R.id.teamsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TeamListActivity.class));
			}
		});

		findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ProfileEditActivity.class));
			}
		});

		findViewById(R.id.socialButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SocialSettingsActivity.class));
			}
		});

		findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleLogout();
			}
		});

		// On recreation the fragment manager restores the previous content fragment itself, so the
		// home stream is only added on a fresh start.
		if (savedInstanceState == null) {
			showHome();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The start and stop calls are paired in onStart and onStop, so the tracker sees each
		// visible session of this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor leaves the current content as it is.
		if (requestCode == STATUS_EDITOR_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A new stream fragment loads the stream with the status just published.
				showHome();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showHome() {
		StreamListFragment streamFragment = new StreamListFragment();
		streamFragment.setStreamType(StreamListFragment.STREAM_HOME);
		showContent(streamFragment);
	}

	private void showSearch(int searchType) {
		// The search type picks the fragment's layout, so it is set before its view is made.
		UserSearchFragment searchFragment = new UserSearchFragment();
		searchFragment.setSearchType(searchType);
		showContent(searchFragment);
	}

	private void showContent(Fragment fragment) {
		// Replace rather than add keeps one fragment in the content view at a time. Nothing goes
		// on the back stack, so Back leaves the activity instead of undoing the swap.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentView, fragment).commit();
	}

	private void handleLogout() {
		// Clearing first means the next screen starts with no stored user.
		User.clearUser(this);

		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		// CLEAR_TOP removes activities above an existing login in the task, and finish drops this
		// screen so Back cannot return to it after logout.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
