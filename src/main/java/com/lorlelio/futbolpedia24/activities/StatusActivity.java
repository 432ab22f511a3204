/*
 * Shows a single Status passed as a parcelable extra: author name and picture, relative creation
 * time, text, and a "with ..." line of tagged users and teams. The current user, if there is one,
 * may get a settings menu. A tagged user can remove their tag, optionally blocking the author, and
 * the author can delete the status. Both actions run through Caller behind a blocking progress
 * dialog and, on success, broadcast "IntentStatusDeleted" locally. Tapping the author opens their
 * profile, and the write button opens the editor with the author pre-tagged.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Status;
import com.lorlelio.futbolpedia24.data.Team;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatusActivity extends Activity {
	/**
	 * Extra key under which the launching intent puts the Status to show.
	 */
	public static final String EXTRA_KEY = "status";

	private Status  status;
	private Button writeButton;
	private ImageButton settingsButton;
	private ImageView pictureView;
	private TextView nameView;
	private TextView dateView;
	private TextView textView;
	private TextView tagsView;

	/**
	 * Request code passed when starting StatusEditorActivity.
	 */
	private static final int STATUS_EDITOR_REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		Bundle bundle = getIntent().getExtras();
		// Views, listeners and status are set up only when extras exist; every handler below reads
		// status and relies on this having run.
		if (bundle != null) {

			status = bundle.getParcelable(EXTRA_KEY);

			writeButton = (Button)findViewById(R.id.writeButton); 
			settingsButton = (ImageButton)findViewById(R.id.settingsButton); 
			pictureView = (ImageView)findViewById(R.id.pictureView); 
			nameView    = (TextView)findViewById(R.id.nameView); 
			dateView    = (TextView)findViewById(R.id.dateView); 
			textView    = (TextView)findViewById(R.id.textView); 
			tagsView    = (TextView)findViewById(R.id.tagsView); 

			writeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleWriteClick();
				}
			});    

			nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAuthorClick();
				}
			});    

			pictureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAuthorClick();
				}
			});     

			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSettingsClick();
				}
			});  

			showHideSettingsButton();

			initStatus();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}


	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


	/**
	 * The button is hidden by default and shown if the current user wrote the status or appears
	 * among its tagged users, matching by numeric id. With no stored user it stays hidden.
	 */
	private void showHideSettingsButton() {
		settingsButton.setVisibility(View.GONE);


		User currentUser = User.getUser(this);
		if (currentUser == null)
			return;

		if (status.getAuthor() != null && status.getAuthor().getId() == currentUser.getId()) {
			settingsButton.setVisibility(View.VISIBLE);
		} 	      
		
		// getTaggedUsers is iterated directly, so it must return a non-null list here.
		for (User user: status.getTaggedUsers()) {
			if (user.getId() == currentUser.getId()) {
				settingsButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens the editor for a new status, with the author's id as the only entry in the
	 * "tagged_users" extra; nothing happens when the status has no author.
	 */
	private void handleWriteClick() {
		User author = status.getAuthor();
		if (author != null) {
			Intent intent = new Intent(this, StatusEditorActivity.class);

			ArrayList<Integer> tagged_users = new ArrayList<Integer>();
			tagged_users.add(author.getId());
			intent.putIntegerArrayListExtra(StatusEditorActivity.TAGGED_USERS_BUNDLE_KEY, tagged_users);

			startActivityForResult(intent, STATUS_EDITOR_REQUEST_CODE);
		}

	}

	/**
	 * Builds the menu with the same rules as showHideSettingsButton: a remove-tag entry for each
	 * tagged-user match and a delete entry if the current user is the author. An author who is
	 * also tagged therefore sees two entries, remove first and delete second. The chosen label is
	 * compared with the localized strings to pick the action.
	 */
	private void handleSettingsClick() {
		final User currentUser = User.getUser(this);
		if (currentUser != null) {
			final String remove_tag = getString(R.string.action_remove_tag);
			final String delete_status = getString(R.string.action_delete_status);
			final ArrayList<String> options_list  = new ArrayList<String>();

			for (User user : status.getTaggedUsers()) {
				if (user.getId() == currentUser.getId())
					options_list.add(remove_tag);
			}

			if (status.getAuthor() != null && status.getAuthor().getId() == currentUser.getId()) {
				options_list.add(delete_status);
			} 		      
			final CharSequence options[] = options_list.toArray(new CharSequence[options_list.size()]);


			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setItems(options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same list the options array was copied from, so position
					// and label line up.
					String action = options_list.get(which);

					if (action.equals(remove_tag)) 
						handleRemoveTagDialog();

					if (action.equals(delete_status))
						handleDeleteStatus();
				}

			});
			builder.show();
		}
	}

	private void handleRemoveTagDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_remove_tag_title);
		builder.setMessage(R.string.dialog_remove_tag_message);
		// The positive button removes the tag and blocks (block_user 1); the negative one removes
		// it without blocking (0). Both buttons go ahead with the removal.
		builder.setPositiveButton(R.string.action_block, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) { 
				performRemoveTag(1);
			}
		});      
		builder.setNegativeButton(R.string.action_no_block, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) { 
				performRemoveTag(0);
			}
		});      
		builder.show();
	}

	/**
	 * Sends "untag" with the block flag, the current user's id and the status id, and does nothing
	 * without a stored user. On success it broadcasts the deletion intent but keeps this screen
	 * open.
	 */
	private void performRemoveTag(int block_user) {
		User currentUser = User.getUser(this);

		if (currentUser != null) {
			HashMap<String, String>arguments = new HashMap<String, String>();
			arguments.put("block_user", String.valueOf(block_user));
			arguments.put("user_id", 	String.valueOf(currentUser.getId()));
			arguments.put("status_id",  String.valueOf(status.getId()));

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();


			Caller call = new Caller(this, Caller.HTTP_POST, "untag", arguments, new Caller.onResultListener() {

				@Override
				public void onSuccess(Object result) {
					dialog.dismiss();


					LocalBroadcastManager.getInstance(StatusActivity.this).sendBroadcast(new Intent(Status.INTENT_STATUS_DELETED));
					Toast.makeText(StatusActivity.this, R.string.dialog_untag_success, Toast.LENGTH_LONG).show();

				}

				@Override
				public void onFailure(CallResult result) {
					dialog.dismiss();

					Toast.makeText(StatusActivity.this, R.string.dialog_untag_failure ,Toast.LENGTH_LONG).show(); 

				}

			});

			call.execute();
		}
	} 

	/**
	 * Asks the server to delete this status by id, then broadcasts the same "IntentStatusDeleted"
	 * action and closes the screen. On failure the screen stays open after a toast.
	 */
	private void handleDeleteStatus() {


		HashMap<String, String>arguments = new HashMap<String, String>();
		arguments.put("id", 	String.valueOf(status.getId()));

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();


		Caller call = new Caller(this, Caller.HTTP_DELETE, "statuses", arguments, new Caller.onResultListener() {

			@Override
			public void onSuccess(Object result) {
				dialog.dismiss();

				LocalBroadcastManager.getInstance(StatusActivity.this).
				sendBroadcast(new Intent(Status.INTENT_STATUS_DELETED));
				Toast.makeText(StatusActivity.this, R.string.dialog_status_delete_success, Toast.LENGTH_LONG).show();

				finish();
			}

			@Override
			public void onFailure(CallResult result) {
				dialog.dismiss();

				Toast.makeText(StatusActivity.this, R.string.dialog_status_delete_failure, Toast.LENGTH_LONG).show(); 

			}

		});

		call.execute();
	}


	private void handleAuthorClick() {
		User user = status.getAuthor();
		if (user != null) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("profile", user);
			startActivity(intent);
		}
	}

	/**
	 * Fills the views from status. Name and picture are reset first, so a status without an author
	 * shows a blank name and no picture.
	 */
	private void initStatus() {
		Date createdOn = status.getCreatedOn();

		if (createdOn != null)  {
			// Shown as the stream rows show it: the time for a status of today, else its date.
			String relativeDate = DateUtils.getRelativeTimeSpanString(
					this, createdOn.getTime(), false).toString();

			dateView.setText(relativeDate);
		} else {
			dateView.setText("");
		}    

		textView.setText(status.getText());


		nameView.setText("");
		pictureView.setImageDrawable(null);

		User author = status.getAuthor();

		if ( author != null) {
			this.nameView.setText(status.getAuthor().getFullName());

			ImageLoader.getInstance().displayImage(author.getThumbnail(), pictureView , 
					ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());
		}

		ArrayList<User> tagged_users 	= status.getTaggedUsers();
		ArrayList<Team> tagged_teams 	= status.getTaggedTeams();

		// Users come first, then teams, joined by commas with no space: users A and B plus team C
		// give the with-string, a space, then "A,B,C".
		if (tagged_users.size() > 0 || tagged_teams.size() > 0) {
			StringBuilder  sb = new StringBuilder();
			sb.append(getString(R.string.status_with));
			sb.append(" ");

			// One flag spans both loops, so the comma logic treats users and teams as a single
			// list.
			Boolean first = true;

			for (User user : tagged_users) {
				if (first)
					first = false;
				else
					sb.append(",");

				sb.append(user.getFullName());
			}

			for (Team team : tagged_teams) {
				if (first)
					first = false;
				else
					sb.append(",");

				sb.append(team.getName());
			}

			tagsView.setText(sb.toString());
		} else {
			tagsView.setText(""); 
		}  
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.status, menu);
		return true;
	}

}
