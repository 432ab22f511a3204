/*
 * Fills a profile header from the User parcelled into the launching intent and points the stream
 * fragment declared in the layout at that user's posts.
 */
package com.lorlelio.futbolpedia24.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.fragments.StreamListFragment;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the user passed as the "profile" extra with that user's stream.
 */
public class ProfileActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// getExtras is read without a check, so the launcher must pass the "profile" parcelable.
		User profile = getIntent().getExtras().getParcelable("profile");

		((TextView) findViewById(R.id.nameView)).setText(profile.getFullName());
		((TextView) findViewById(R.id.teamView)).setText(profile.getTeamName());

		ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
		// Loads the thumbnail asynchronously through the shared image loader, with circle options
		// built around the profile_pic drawable.
		ImageLoader.getInstance().displayImage(profile.getThumbnail(), pictureView,
				ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());

		// The fragment already exists here because setContentView inflated it from the layout; it
		// receives the profile id and the stream type afterwards.
		StreamListFragment streamFragment = (StreamListFragment) getSupportFragmentManager().findFragmentById(R.id.streamFragment);
		streamFragment.setProfileId(profile.getId());
		streamFragment.setStreamType(StreamListFragment.STREAM_USER);
	}
}
