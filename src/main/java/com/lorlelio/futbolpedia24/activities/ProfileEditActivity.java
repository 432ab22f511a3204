/*
 * Lets the stored user edit their profile: onCreate fills the form from User.getUser, wires
 * buttons that open team, serie, camera or gallery selection, and loads the role and country lists
 * from the server through Caller. Each selection comes back through onActivityResult, which keeps
 * the team id in teamButton's tag, marks the serie as chosen and records picture_path for the new
 * avatar. The save button runs SaveProfileTask, which reads the form, posts it as a multipart
 * form, and then fetches the player record again and stores it with User.setUser. mImageCaptureUri
 * is kept in the instance state because the camera result can reach a recreated activity.
 */
package com.lorlelio.futbolpedia24.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.adapters.CountryArrayAdapter;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Country;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.fragments.DatePickerFragment;
import com.lorlelio.futbolpedia24.utils.ImageDownloader;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends FragmentActivity {
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the results apart by these
	 * values, so the four codes here must all differ.
	 */
	public final static int CALL_FOR_TEAM = 201;
	public final static int CALL_FOR_SERIE = 202;

	private final static int PICK_FROM_FILE = 200;
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 199;
	/**
	 * These values are stored as serieButton's tag. Only FIELD_SET makes SaveProfileTask send a
	 * serie, so a serie only shown from the stored profile is not sent back.
	 */
	private final static int FIELD_UNSET = 0;
	private final static int FIELD_SET = 1;
	/**
	 * Stays 0 when no user is stored, since it is only set inside the null check in onCreate.
	 */
	private Integer user_id = 0;
	private User currentUser;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText weightField;
	private EditText heightField;
	private EditText birthdayField;
	private EditText roleField;
	private ArrayAdapter<String> roleAdapter;
	private CountryArrayAdapter countryAdapter;
	private Spinner roleSpinner;
	private Spinner countrySpinner;
	private ImageButton avatarButton;
	private Button teamButton;
	private Button serieButton;
	/**
	 * An empty string means no new avatar. onActivityResult sets it only after a successful
	 * decode, and SaveProfileTask attaches an avatar only when it is not empty.
	 */
	private String picture_path = "";
	private View playerOnlyView;

	/*
	 * Uri of the picture to attach
	 */
	private Uri mImageCaptureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
		// Restored before anything else because a capture result reads mImageCaptureUri.getPath(),
		// and the activity may be recreated while the camera is open.
		if (savedInstanceState != null)
			mImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
		currentUser = User.getUser(this);
		// With no stored user, none of the views are looked up or wired, and every field that
		// holds a view stays null.
		if (currentUser != null) {
			user_id = currentUser.getId();
			// The order of the items matters: position 0 is the camera and position 1 is the
			// gallery, because handlePickImageFromSource tests item == 0.
			final String[] items = new String[] {
					getString(R.string.action_image_from_camera),
					getString(R.string.action_image_from_sd) };

			ArrayAdapter<String> dialog_adapter = new ArrayAdapter<String>(
					this, android.R.layout.select_dialog_item, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.action_image_select);
			builder.setAdapter(dialog_adapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.cancel();
							handlePickImageFromSource(item);
						}
					});
			final AlertDialog dialogForCamera = builder.create();

			// ********
			// * EDIT *
			// ********
			// First name Field
			firstNameField = (EditText) findViewById(R.id.nomeSelfGiocatore);
			firstNameField.setText(currentUser.getFirstName());

			// Last name Field
			lastNameField = (EditText) findViewById(R.id.cognomeSelfGiocatore);
			lastNameField.setText(currentUser.getLastName());

			// Height Field
			heightField = (EditText) findViewById(R.id.altezzaSelfGiocatore);
			// Height and weight go through String.valueOf, so a profile with no value shows "0"
			// rather than an empty field.
			heightField.setText(String.valueOf(currentUser.getHeight()));

			// Weight Field
			weightField = (EditText) findViewById(R.id.pesoSelfGiocatore);
			weightField.setText(String.valueOf(currentUser.getWeight()));

			// Birthday Field
			birthdayField = (EditText) findViewById(R.id.birthdayField);
			birthdayField.setText(currentUser.getBirthdayString());

			// Opens a date picker that writes the chosen date back into this field as yyyy-MM-dd.
			birthdayField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePickerDialog();
				}
			});

			// Player Only View
			playerOnlyView = findViewById(R.id.playerOnlyView);

			// Role Edit Text
			roleField = (EditText) findViewById(R.id.roleField);
			roleField.setText(currentUser.getRole());

			// Role Spinner
			roleSpinner = (Spinner) findViewById(R.id.roleSpinner);
			roleAdapter = new ArrayAdapter<String>(this,
					R.layout.view_spinner_item);
			roleSpinner.setAdapter(roleAdapter);

			// Avatar Button
			avatarButton = (ImageButton) findViewById(R.id.avatarSelf);
			// Shows the current thumbnail in a circle, with R.drawable.profile_pic as the fallback
			// image. A picked picture later replaces it in onActivityResult.
			ImageLoader.getInstance().displayImage(currentUser.getThumbnail(),
					avatarButton,
					ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());
			avatarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForCamera.show();
				}
			});

			// Team button and callback
			teamButton = (Button) findViewById(R.id.squadraSelfGiocatore);
			teamButton.setText(currentUser.getTeamName());
			// The tag holds the team id. onActivityResult replaces it with the picked team, and
			// SaveProfileTask sends it as team_id unless it is 0.
			teamButton.setTag(currentUser.getTeamID());
			teamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(),
							TeamSelectionActivity.class);
					startActivityForResult(i, CALL_FOR_TEAM);
				}
			});

			// Country spinner
			countryAdapter = new CountryArrayAdapter(this);
			countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
			countrySpinner.setAdapter(countryAdapter);
			// The countries arrive asynchronously, so the spinner stays empty until the Caller
			// succeeds.
			initCountrySpinner();

			// Serie button and callback
			serieButton = (Button) findViewById(R.id.serieSelfGiocatore);
			serieButton.setText(currentUser.getSerie());
			// Starts as unset even when the profile already has a serie; see FIELD_SET.
			serieButton.setTag(FIELD_UNSET);
			serieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(),
							SerieSelectionActivity.class);
					startActivityForResult(i, CALL_FOR_SERIE);
				}
			});

			// Save button
			Button saveButton = (Button) findViewById(R.id.salvaSelfGiocatore);
			// Each click starts a new task, and the task reads the form fields at the time it
			// runs.
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving the new fields for the user
					new SaveProfileTask(ProfileEditActivity.this,
							ProfileEditActivity.this.user_id).execute();
				}
			});

			// Career button
			Button careerButton = (Button) findViewById(R.id.careerButton);
			careerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent goToCareers = new Intent(
							ProfileEditActivity.this.getBaseContext(),
							CareersActivity.class);
					goToCareers.putExtra("id", user_id);
					startActivity(goToCareers);
				}
			});

			// Players type their role as free text. Other user types pick a role from a spinner
			// filled from the server. SaveProfileTask reads the role from the same control, chosen
			// by the same type test.
			if (currentUser.getType() == User.USER_TYPE_PLAYER) {
				playerOnlyView.setVisibility(View.VISIBLE);
				roleField.setVisibility(View.VISIBLE);
				roleSpinner.setVisibility(View.GONE);
			} else {
				playerOnlyView.setVisibility(View.GONE);
				roleField.setVisibility(View.GONE);
				roleSpinner.setVisibility(View.VISIBLE);
				initRoleSpinner();
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a capture result can still find the file it asked the camera to write.
		outState.putParcelable("image_capture_uri", mImageCaptureUri);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this activity's start and stop to Google Analytics through EasyTracker.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@SuppressLint("ValidFragment")
	private void showDatePickerDialog() {
		DatePickerFragment frag = new DatePickerFragment() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, so one is added. For example, year 1990, month
				// 4 and day 7 become "1990-05-07". Locale.US keeps the digits ASCII.
				String birthday = String.format(Locale.US, "%04d-%02d-%02d", year,
						month + 1, day);
				birthdayField.setText(birthday);
			}
		};

		// Preselects the stored birthday, not the text now in the field. Without a stored date,
		// the fragment's own defaults apply.
		Date birthday = currentUser.getBirthday();
		if (birthday != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(birthday);
			frag.setYear(cal.get(Calendar.YEAR));
			frag.setMonth(cal.get(Calendar.MONTH));
			frag.setDay(cal.get(Calendar.DAY_OF_MONTH));
		}
		frag.show(getSupportFragmentManager(), "datepicker");
	}

	/* Results of the team, serie and picture selections */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CALL_FOR_TEAM && resultCode == RESULT_OK) {
			// The team selection returns its id and name as extras. The id goes into the tag that
			// the save reads.
			teamButton.setTag(data.getExtras().getInt("id"));
			teamButton.setText(data.getExtras().getString("name"));
		}
		if (requestCode == CALL_FOR_SERIE && resultCode == RESULT_OK) {
			// Marks the serie as chosen by the user, so the save will include it.
			serieButton.setTag(FIELD_SET);
			serieButton.setText(data.getExtras()
					.getString("name"));
		}
		Bitmap bm = null;
		if (resultCode == RESULT_OK
				&& (requestCode == PICK_FROM_FILE || requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)) {
			// Cleared first so that a failed pick or decode leaves no stale path from an earlier
			// pick.
			picture_path = "";
			if (requestCode == PICK_FROM_FILE) {
				mImageCaptureUri = data.getData();
				picture_path = this.getRealPathFromURI(mImageCaptureUri); // from
																			// Gallery
				if (picture_path == null) {
					picture_path = mImageCaptureUri.getPath();
				}
				if (picture_path != null) {
					// Decode the picture
					bm = BitmapFactory.decodeFile(picture_path);
				}
			} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				// The camera was told to write to mImageCaptureUri in handlePickImageFromSource,
				// so the file is read from that path and not from the result intent.
				picture_path = mImageCaptureUri.getPath();
				bm = BitmapFactory.decodeFile(picture_path);
			}
			if (bm != null) {
				// Show the picture as a round avatar
				bm = ImageDownloader.scaleCenterCrop(bm, 160, 160);
				avatarButton.setImageBitmap(ImageDownloader.getRoundedCornerBitmap(bm, 80));
			} else {
				// An undecodable file is dropped so that the save does not try to upload it.
				picture_path = "";
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			// Create a simple intent that starts the hierarchical parent
			// activity and
			// use NavUtils in the Support Package to ensure proper handling of
			// Up.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initRoleSpinner() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.dialog_progress_title);
		dialog.setMessage(getString(R.string.progress_role_message));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Shows a blocking progress dialog while the role list loads. Both callbacks dismiss it.
		Caller call = new Caller(this, Caller.HTTP_GET, "roles", null,
				new Caller.onResultListener() {
					@Override
					public void onSuccess(Object result) {
						dialog.dismiss();
						JSONArray oRoles = (JSONArray) result;
						roleAdapter.clear();
						// -1 means no match. Position 0 of the adapter is a fixed first entry, so
						// a match at server index i is spinner position i + 1. For example, a role
						// matching the third entry (i = 2) selects position 3.
						int setSelectionIndex = -1;
						roleAdapter.add("Nessun ruolo");
						for (int i = 0; i < oRoles.length(); i++) {
							JSONObject oRole = oRoles.optJSONObject(i);
							String role = oRole.optString("name");
							roleAdapter.add(role);
							if (currentUser != null) {
								String current = currentUser.getRole();
								if (current.equalsIgnoreCase(role))
									setSelectionIndex = i + 1;
							}
						}
						roleAdapter.notifyDataSetChanged();
						if (setSelectionIndex >= 0)
							roleSpinner.setSelection(setSelectionIndex);
					}

					@Override
					public void onFailure(CallResult error) {
						// On failure the adapter stays empty, so getSelectedItem returns null and
						// the save sends no role.
						dialog.dismiss();
					}
				});
		call.execute();
	}

	private void initCountrySpinner() {
		Caller call = new Caller(this, Caller.HTTP_GET, "countries", null,
				new Caller.onResultListener() {
					@Override
					public void onSuccess(Object result) {
						JSONArray countries = (JSONArray) result;
						int count = countries.length();
						JSONObject oCountry;
						Country c;
						int selectIdx = -1;
						// Reads the user again at callback time instead of using the field.
						User currentUser = User.getUser(ProfileEditActivity.this);
						for (int i = 0; i < count; i++) {
							oCountry = countries.optJSONObject(i);
							c = new Country(oCountry);
							// Selects the position of the matching country id. If several
							// countries match, the last match wins.
							if (c.getId() == currentUser.getCountryID())
								selectIdx = i;
							countryAdapter.add(c);
						}
						countryAdapter.notifyDataSetChanged();
						if (selectIdx >= 0)
							countrySpinner.setSelection(selectIdx);
					}

					// On failure the spinner stays empty, so SaveProfileTask skips both country
					// parts.
					@Override
					public void onFailure(CallResult error) {
					}
				});
		call.execute();
	}

	/*
	 * Get the real path from the Uri
	 */
	@SuppressWarnings("deprecation")
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Queries the DATA column for the Uri. The method returns null when there is no cursor, no
		// such column or no row.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		String selected_path = null;
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				selected_path = cursor.getString(column_index);
		}

		return selected_path;
	}

	private void handlePickImageFromSource(int item) {
		// Position 0 is the camera entry; any other position opens a content chooser for images.
		if (item == 0) {
			File mediaStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"Futbolpedia24");
			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Log.d("FUTBOLPEDIA_EXCEPTION", "failed to create directory");
			} else {
				// The current time in milliseconds names each capture file, so each capture gets
				// its own file.
				File file = new File(mediaStorageDir.getPath()
						+ File.separator + "tmp_avatar_"
						+ String.valueOf(System.currentTimeMillis())
						+ ".jpg");
				mImageCaptureUri = Uri.fromFile(file);
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT, the camera writes the full image to this file. That is
					// why onActivityResult reads the capture from mImageCaptureUri.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							mImageCaptureUri);
					startActivityForResult(intent,
							CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Start the Intent
			Intent imageIntent = new Intent();
			imageIntent.setType("image/*");
			imageIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(imageIntent, "Complete action using"),
					PICK_FROM_FILE);
		}
	}

	/**
	 * An inner class, so it reads the outer activity's views, picture_path and currentUser
	 * directly.
	 */
	public class SaveProfileTask extends AsyncTask<Object, Object, Integer> {
		private final static int SUCCESS = 1;
		private final static int FAILURE = 0;
		private Context context;
		private Integer user_id;
		private ProgressDialog dialog;

		/**
		 * context shows the dialog and the toasts and builds the Caller. user_id is copied at
		 * creation.
		 */
		public SaveProfileTask(Context context, int user_id) {
			this.context = context;
			this.user_id = user_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.setTitle(R.string.saving_progress_title);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Returns SUCCESS only when the post completes and the response is JSON whose
			// errorcode is not above 0. Encoding, I/O and JSON errors all give FAILURE.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				String first_name = firstNameField.getText().toString().trim();
				String last_name = lastNameField.getText().toString().trim();
				String weight = weightField.getText().toString().trim();
				String height = heightField.getText().toString().trim();
				String birthday = birthdayField.getText().toString().trim();
				Charset utf8 = Charset.forName("utf-8");
				ByteArrayOutputStream bos = null;
				// The avatar is decoded again from picture_path at 400x400, a larger size than the
				// 160x160 preview, and sent as JPEG at quality 100.
				if (!picture_path.equals("")) {
					bos = new ByteArrayOutputStream();
					Bitmap bm = BitmapFactory.decodeFile(picture_path);
					bm = ImageDownloader.scaleCenterCrop(bm, 400, 400);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				}
				// The endpoint comes from a system property, with a fixed default.
				HttpPost postData = new HttpPost(System.getProperty("futbolpedia.update_url", "http://app.sportsapp.example/update/"));
				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Text that may contain non-ASCII, such as names and the team name, is sent as
				// UTF-8. id, weight, height and birthday use StringBody's default charset.
				mpEntity.addPart("id", new StringBody(String.valueOf(user_id)));
				if (bos != null)
					mpEntity.addPart("avatar", new ByteArrayBody(
							bos.toByteArray(), "avatar"));
				mpEntity.addPart("first_name", new StringBody(first_name, utf8));
				mpEntity.addPart("last_name", new StringBody(last_name, utf8));
				mpEntity.addPart("weight", new StringBody(weight));
				mpEntity.addPart("height", new StringBody(height));
				mpEntity.addPart("birthday", new StringBody(birthday));
				// team_id is sent only when the tag is not 0, so a profile without a team sends
				// only team_name.
				if (!teamButton.getTag().equals(0)
						&& teamButton.getTag() != null)
					mpEntity.addPart("team_id",
							new StringBody(teamButton.getTag().toString()));
				Country c = (Country) countrySpinner.getSelectedItem();
				if (c != null) {
					mpEntity.addPart("country_id",
							new StringBody(String.valueOf(c.getId())));
					mpEntity.addPart("country_name",
							new StringBody(c.getName(), utf8));
				}
				mpEntity.addPart("team_name",
						new StringBody(teamButton.getText().toString(), utf8));
				// The tag is either FIELD_UNSET or FIELD_SET, so parsing its string form gives 0
				// or 1.
				if (Integer.parseInt(serieButton.getTag().toString()) == FIELD_SET)
					mpEntity.addPart("serie",
							new StringBody(serieButton.getText().toString(), utf8));
				if (currentUser.getType() == User.USER_TYPE_PLAYER) {
					mpEntity.addPart("role",
							new StringBody(roleField.getText().toString(), utf8));
				} else {
					String selectedRole = (String) roleSpinner
							.getSelectedItem();
					if (selectedRole != null) {
						mpEntity.addPart("role", new StringBody(selectedRole, utf8));
					}
				}
				postData.setEntity(mpEntity);
				HttpResponse response = httpClient.execute(postData);

				String responseString = EntityUtils.toString(
						response.getEntity(), "utf-8");
				JSONObject res;
				try {
					res = new JSONObject(responseString);
					// getInt throws when errorcode is missing, which the catch below turns into
					// FAILURE. A value of 0 or less counts as success.
					if (res.getInt("errorcode") > 0)
						return FAILURE;
				} catch (JSONException e) {
					e.printStackTrace();
					return FAILURE;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return FAILURE;
			} catch (IOException e) {
				e.printStackTrace();
				return FAILURE;
			} finally {
				// Runs on every path, including the early returns, so the client's connections are
				// always released.
				httpClient.getConnectionManager().shutdown();
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == SUCCESS) {
				Toast.makeText(context, R.string.action_profile_saved,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_profile_save,
						Toast.LENGTH_SHORT).show();
			}
			// Fetches the player record after both success and failure, and stores it with
			// User.setUser. The progress dialog from onPreExecute stays up until this call
			// finishes, and both callbacks dismiss it.
			Caller call = new Caller(context, Caller.HTTP_GET, "player/" + user_id,
					null, new Caller.onResultListener() {
						@Override
						public void onSuccess(Object result) {
							dialog.dismiss();
							JSONObject user = (JSONObject) result;
							User.setUser(user, context);
							Toast.makeText(context, "Utente aggiornato",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(CallResult error) {
							dialog.dismiss();
						}
					});
			call.execute();
		}
	}
}
