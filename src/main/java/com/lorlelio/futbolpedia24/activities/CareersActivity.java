/*
 * Hosts a career list fragment for one profile. The profile id comes from the launching intent,
 * while the profile type passed along is the signed-in user's, not that of the profile shown.
 */
package com.lorlelio.futbolpedia24.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.fragments.CareerListFragment;

/**
 * Shows the careers of the user whose id comes as the "id" extra.
 */
public class CareersActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_careers);

		CareerListFragment careerFragment = new CareerListFragment();
		// getIntExtra falls back to 0 when the launcher sets no "id" extra.
		careerFragment.setProfileId(getIntent().getIntExtra("id", 0));
		careerFragment.setProfileType(User.getUser(this).getType());

		getSupportFragmentManager().beginTransaction().add(R.id.careerView, careerFragment).commit();
	}
}
