/*
 * Lets the signed-in user write a status, tag teams and users, optionally cross-post to Facebook,
 * and send it as a POST to the "statuses" endpoint. onCreate wires the views. It enables the
 * Facebook toggle only when an open session holds the publish permissions, and seeds the tag lists
 * from the launching intent. The tag buttons start the two selector activities with the current id
 * lists, and onActivityResult replaces the matching list with the returned one. handlePublish
 * builds the request from the text, the user id, the optional token and the comma-joined tags, and
 * finishes with RESULT_OK only on success.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusEditorActivity extends Activity {

	/**
	 * The counter shows MAX_CHARS minus the current length, e.g. 40 typed characters display 120.
	 */
	private static final int MAX_CHARS = 160;
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult; must differ
	 * from TAGGED_USERS_REQUEST_CODE.
	 */
	private static final int TAGGED_TEAMS_REQUEST_CODE = 101;
	/**
	 * Extra key used to send the current team ids to the selector, to read them back in
	 * onActivityResult, and to seed the list from the launching intent in initFromBundle.
	 */
	public static final String TAGGED_TEAMS_BUNDLE_KEY = "tagged_teams";
	
	/**
	 * Compared in onActivityResult against TAGGED_TEAMS_REQUEST_CODE to tell which selector
	 * answered.
	 */
	private static final int TAGGED_USERS_REQUEST_CODE = 102;
	public static final String TAGGED_USERS_BUNDLE_KEY = "tagged_users";
	
	private EditText statusField;
	private TextView textCounter;
	private ImageButton facebookButton;
	private Button publishButton;
	private ImageButton userTagButton;
	private ImageButton teamTagButton;
	/**
	 * Recomputed on every edit; kept as an Integer so toString can feed the counter directly.
	 */
	private Integer availableChars;
	
	/**
	 * onActivityResult replaces this reference with the selector's list, so updateTagButtonsState
	 * and handlePublish read the latest selection.
	 */
	private ArrayList<Integer> taggedTeams;
	private ArrayList<Integer> taggedUsers;

	/**
	 * Only afterTextChanged does work: it refreshes the counter and clears any error handlePublish
	 * set for an empty submit, so the error goes away as soon as the user types.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			availableChars = MAX_CHARS - statusField.getText().length();
			textCounter.setText(availableChars.toString());
			if (statusField.getError() != null) {
				statusField.setError(null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_editor);

		facebookButton = (ImageButton) findViewById(R.id.facebookButton);
		publishButton = (Button) findViewById(R.id.publishButton);
		userTagButton = (ImageButton) findViewById(R.id.publishFriends);
		teamTagButton = (ImageButton) findViewById(R.id.publishTeams);
		textCounter = (TextView) findViewById(R.id.publishCounter);
		statusField = (EditText) findViewById(R.id.statusField);

		// Set once before the watcher is attached, because the watcher fires only on later edits;
		// an empty field starts the counter at 160.
		availableChars = MAX_CHARS - statusField.getText().length();
		textCounter.setText(availableChars.toString());

		statusField.addTextChangedListener(textWatcher);

		// The toggle is enabled only when an open session already holds every permission in
		// SocialSettingsActivity.PUBLISH_PERMISSIONS; its selected state then starts from the
		// saved sharing preference, and updateFacebookToggle matches the icon to it.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()
				&& session.getPermissions().containsAll(SocialSettingsActivity.PUBLISH_PERMISSIONS)) {
			facebookButton.setEnabled(true);
			boolean social_action_enabled = SocialSettingsActivity.isSocialSharingEnabled(this);
			facebookButton.setSelected(social_action_enabled);
			updateFacebookToggle();
		} else {
			facebookButton.setEnabled(false);
		}

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFacebookToggle();
			}
		});

		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePublish();
			}
		});

		userTagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleUsersTag();
			}
		});

		teamTagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleTeamTag();
			}
		});

		// Both lists must exist before initFromBundle, which adds the launching intent's ids into
		// them.
		taggedTeams = new ArrayList<Integer>();
		taggedUsers = new ArrayList<Integer>();

		initFromBundle();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Results without extras leave both lists and icons untouched.
		if (intent != null && intent.getExtras().size() != 0) {
			Bundle extras = intent.getExtras();

			if (requestCode == TAGGED_TEAMS_REQUEST_CODE) {
				if (extras.containsKey(TAGGED_TEAMS_BUNDLE_KEY)) {
					// The returned list replaces the old one rather than being merged, so ids
					// deselected in the selector are dropped here.
					taggedTeams = extras.getIntegerArrayList(TAGGED_TEAMS_BUNDLE_KEY);
					updateTagButtonsState();
				}
			} else if (requestCode == TAGGED_USERS_REQUEST_CODE) {
				if (extras.containsKey(TAGGED_USERS_BUNDLE_KEY)) {
					taggedUsers = extras.getIntegerArrayList(TAGGED_USERS_BUNDLE_KEY);
					updateTagButtonsState();
				}
			}
		}
	}
	
	/**
	 * Shows the selected icon for each tag type whose list is non-empty; it must run after any
	 * change to either list.
	 */
	private void updateTagButtonsState() {
		if (taggedUsers.size() > 0) {
			userTagButton.setImageResource(R.drawable.publish_people_selected);
		} else {
			userTagButton.setImageResource(R.drawable.publish_people);
		}
		
		if (taggedTeams.size() > 0) {
			teamTagButton.setImageResource(R.drawable.publish_team_selected);
		} else {
			teamTagButton.setImageResource(R.drawable.publish_team);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Flips the selected state; handlePublish reads it later to decide whether to send the
	 * Facebook token.
	 */
	private void handleFacebookToggle() {
		if (facebookButton.isSelected()) {
			facebookButton.setSelected(false);
		} else {
			facebookButton.setSelected(true);
		}

		updateFacebookToggle();
	}

	private void updateFacebookToggle() {
		if (facebookButton.isSelected()) {
			facebookButton.setImageResource(R.drawable.icon_facebook_selected);
		} else {
			facebookButton.setImageResource(R.drawable.icon_facebook);
		}
	}

	private void handleTeamTag() {
		Intent i = new Intent(getBaseContext(),
				StatusTagTeamsSelectorActivity.class);
		i.putIntegerArrayListExtra(TAGGED_TEAMS_BUNDLE_KEY, taggedTeams);
		startActivityForResult(i, TAGGED_TEAMS_REQUEST_CODE);
	}

	private void handleUsersTag() {
		Intent i = new Intent(getBaseContext(),
				StatusTagUsersSelectorActivity.class);
		i.putIntegerArrayListExtra(TAGGED_USERS_BUNDLE_KEY, taggedUsers);
		startActivityForResult(i, TAGGED_USERS_REQUEST_CODE);
	}

	/**
	 * Either key may be absent from the extras; updateTagButtonsState still runs with no extras,
	 * so the icons match the empty lists.
	 */
	private void initFromBundle() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			ArrayList<Integer> tagged_users = bundle.getIntegerArrayList(TAGGED_USERS_BUNDLE_KEY);
			if (null != tagged_users) {
				taggedUsers.addAll(tagged_users);
			}
			
			ArrayList<Integer> tagged_teams = bundle.getIntegerArrayList(TAGGED_TEAMS_BUNDLE_KEY);
			if (null != tagged_teams) {
				taggedTeams.addAll(tagged_teams);
			}
			
		}
		updateTagButtonsState();
	}
	
	private void handlePublish() {
		final User currentUser = User.getUser(this);
		if (null != currentUser) {
			// Trimmed, so text made only of spaces counts as empty and shows the error instead of
			// being sent.
			final String status_text = statusField.getText().toString().trim();
			if (status_text.length() == 0) {
				statusField.setError(getString(R.string.error_status_empty));
			} else {
				
				HashMap<String, String> arguments = new HashMap<String, String>();
				arguments.put("text", status_text);
				arguments.put("author_id", String.valueOf(currentUser.getId()));
				
				// The token is sent as fb_token only when the toggle is selected and the active
				// session's token is non-empty.
				if (facebookButton.isSelected() && !Session.getActiveSession().getAccessToken().isEmpty()) {
					arguments.put("fb_token", Session.getActiveSession().getAccessToken());
				}
				
				// Ids are joined with commas and no trailing separator, e.g. [3, 17, 42] becomes
				// "3,17,42"; the key is left out when no team is tagged.
				if (taggedTeams.size() > 0) {
					String tagged_teams_list = "";
					for(int t = 0; t < taggedTeams.size(); t++) {
						if (t > 0) tagged_teams_list += ",";
						tagged_teams_list += String.valueOf(taggedTeams.get(t));
					}
					arguments.put("tagged_teams", tagged_teams_list);
				}
				
				if (taggedUsers.size() > 0) {
					String tagged_users_list = "";
					for(int f = 0; f < taggedUsers.size(); f++) {
						if (f > 0) tagged_users_list += ",";
						tagged_users_list += String.valueOf(taggedUsers.get(f));
					}
					arguments.put("tagged_users", tagged_users_list);
				}
				
				// The user cannot dismiss this dialog, so it blocks further taps until one of the
				// callbacks below closes it.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				
				dialog.show();
				
				
				Caller post = new Caller(this,
						Caller.HTTP_POST, "statuses",
						arguments,
						new Caller.onResultListener() {

							@Override
							public void onFailure(CallResult error) {
								dialog.dismiss();
								// Error codes above CallResult.ERROR_GENERIC show the message
								// carried by the result; other codes fall back to the generic
								// publish-failed text.
								if (error.errorcode > CallResult.ERROR_GENERIC) {
									Toast.makeText(getBaseContext(), error.message,
											Toast.LENGTH_SHORT).show();	
								} else {
									Toast.makeText(getBaseContext(), R.string.error_publish_failed,
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSuccess(Object result) {
								dialog.dismiss();
								Toast.makeText(getBaseContext(), R.string.alert_publish_success,
										Toast.LENGTH_SHORT).show();
								
								// The launching activity receives RESULT_OK only here; on failure
								// the editor stays open with the text still in place.
								setResult(RESULT_OK);
								finish();
							}
						});
				post.execute();

			}
		}
	}
}
