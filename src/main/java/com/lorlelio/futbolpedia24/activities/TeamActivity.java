/*
 * Shows one team's page, using the Team parcelable passed under "team". The embedded
 * StreamListFragment is set to this team's stream, and the default picture is drawn as a circle. A
 * "following_team" request decides whether the follow or the unfollow button appears. Follow and
 * unfollow post to their endpoints, showing the loader and hiding both buttons while waiting. On
 * success the opposite button appears; on failure the previous one returns. The write button opens
 * StatusEditorActivity with this team pre-tagged, and the stream reloads when the editor returns
 * RESULT_OK.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Team;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.fragments.StreamListFragment;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;

public class TeamActivity extends FragmentActivity {

	/**
	 * Matched in onActivityResult to tell the editor's result apart from others.
	 */
	private static final int STATUS_EDITOR_REQUEST_CODE = 100;
	
	private Team team;
	private StreamListFragment streamFragment;
	private Button followButton, unfollowButton;
	private TextView nameView;
	private Button writeButton;
	private ProgressBar loaderView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team);
		
        // The launching intent must carry extras containing a "team" parcelable; the rest of
        // onCreate reads its id and name.
        team = getIntent().getExtras().getParcelable("team");
        
        streamFragment = (StreamListFragment)getSupportFragmentManager().findFragmentById(R.id.streamFragment);
        streamFragment.setProfileId(team.getID());
        // The team stream type with the team id as profile id makes the fragment load this team's
        // stream.
        streamFragment.setStreamType(StreamListFragment.STREAM_TEAM);
        
        writeButton = (Button) findViewById(R.id.writeButton);
        writeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getBaseContext(), StatusEditorActivity.class);
            	// Pre-tags this team in the editor by passing a one-element id list.
            	ArrayList<Integer> tagged_teams = new ArrayList<Integer>();
            	tagged_teams.add(team.getID());
            	intent.putIntegerArrayListExtra(StatusEditorActivity.TAGGED_TEAMS_BUNDLE_KEY, tagged_teams);
                startActivityForResult(intent, STATUS_EDITOR_REQUEST_CODE);
            }
        });
        
        nameView = (TextView)findViewById(R.id.nameView);
        nameView.setText(team.getName());
        
        // Show the default picture as a circle
        ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
        ImageAware imageAware = new ImageViewAware(pictureView);
        // The bundled default picture is decoded and handed straight to CircleBitmapDisplayer, so
        // it is drawn round without going through ImageLoader.
        Bitmap loadedImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture);
        CircleBitmapDisplayer displayer = new CircleBitmapDisplayer();
        displayer.display(loadedImage, imageAware, null);
        
        loaderView = (ProgressBar)findViewById(R.id.loaderView);
        
        followButton = (Button) findViewById(R.id.followButton);
        followButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleFollow();
            }
        });
        
        unfollowButton = (Button) findViewById(R.id.unfollowButton);
        unfollowButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleUnfollow();
            }
        });
        
        // Which follow button becomes visible is decided by this request's result.
        loadFollowStatus();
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an editor result of RESULT_OK reloads the stream; cancelling the editor leaves the
		// stream unchanged.
		if (requestCode == STATUS_EDITOR_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				streamFragment.loadStream();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void loadFollowStatus() {
		
		// Loading data from storage
        final User user = User.getUser(this);
        
		HashMap<String, String> arguments = new HashMap<String, String>();
    	arguments.put("team_id", String.valueOf(this.team.getID()));
    	// Both ids are sent as decimal strings, taken from the passed team and the stored user.
    	arguments.put("follower_id", String.valueOf(user.getId()));
    	
		Caller call = new Caller(this, Caller.HTTP_GET, "following_team", arguments, new Caller.onResultListener() {
            
			@Override
            public void onSuccess(Object object) {
                // The response is cast to Boolean. True means the stored user already follows this
                // team, so only the unfollow button is shown.
                Boolean result = (Boolean) object;
                
                loaderView.setVisibility(View.GONE);
                
                if (result) {
                	followButton.setVisibility(View.GONE);
                	unfollowButton.setVisibility(View.VISIBLE);
                } else {
                	followButton.setVisibility(View.VISIBLE);
                	unfollowButton.setVisibility(View.GONE);
                }
            }
 
            @Override
            public void onFailure(CallResult result) {
                // On failure the loader is hidden and an alert is shown, but neither button is
                // made visible here.
                loaderView.setVisibility(View.GONE);
                new AlertDialog.Builder(TeamActivity.this).setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_message_load).show();
            }
        });
        call.execute();
	}
	
	/*
	 * Doing follow request
	 */
	
	private void handleFollow() {
		
		// Loading data from storage
        final User user = User.getUser(this);
        
        // Both buttons stay hidden while the request runs, so a second tap cannot start another
        // request.
        loaderView.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        unfollowButton.setVisibility(View.GONE);
		
		// Prepare argument values
    	HashMap<String, String> arguments = new HashMap<String, String>();
    	arguments.put("team_id", String.valueOf(this.team.getID()));
    	arguments.put("follower_id", String.valueOf(user.getId()));
    	
		Caller call = new Caller(this, Caller.HTTP_POST, "follow_team", arguments, new Caller.onResultListener() {
            
			@Override
            public void onSuccess(Object object) {
                
                loaderView.setVisibility(View.GONE);
            	// Success shows the unfollow button and failure brings back the follow button, so
            	// one of them is visible once the call ends. Unlike loadFollowStatus, no alert is
            	// shown on failure.
            	unfollowButton.setVisibility(View.VISIBLE);
            }
 
            @Override
            public void onFailure(CallResult result) {
                
                loaderView.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
            }
        });
        call.execute();
	}
	
	private void handleUnfollow() {
		
		// Loading data from storage
        final User user = User.getUser(this);
        
        // Mirrors handleFollow: success shows the follow button, and failure brings back the
        // unfollow button.
        loaderView.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        unfollowButton.setVisibility(View.GONE);
		
		// Prepare argument values
    	HashMap<String, String> arguments = new HashMap<String, String>();
    	arguments.put("team_id", String.valueOf(this.team.getID()));
    	arguments.put("follower_id", String.valueOf(user.getId()));
    	
		Caller call = new Caller(this, Caller.HTTP_POST, "unfollow_team", arguments, new Caller.onResultListener() {
            
			@Override
            public void onSuccess(Object object) {
                loaderView.setVisibility(View.GONE);
            	followButton.setVisibility(View.VISIBLE);
            }
 
            @Override
            public void onFailure(CallResult result) {
                loaderView.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.VISIBLE);
            }
        });
        call.execute();
	}
}
