/*
 * Drives the profile editor, the careers screen and the notification rows against the seeded test
 * backend. Robolectric only records started activities, so pickers are handled by hand: picker
 * reads the queued intent, start builds the picker from it, and back returns its result. The
 * checks then read both the backend's copy of the user and the locally stored one.
 */
package com.lorlelio.futbolpedia24.activities;

import static com.lorlelio.futbolpedia24.activities.SearchPickersTest.NEW_PLAYER;
import static com.lorlelio.futbolpedia24.activities.SearchPickersTest.click;
import static com.lorlelio.futbolpedia24.activities.SearchPickersTest.list;
import static com.lorlelio.futbolpedia24.activities.SearchPickersTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.adapters.NotificationsAdapter;
import com.lorlelio.futbolpedia24.data.Country;
import com.lorlelio.futbolpedia24.data.Notification;
import com.lorlelio.futbolpedia24.data.User;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class ProfileJobsTest extends AppTest {

	/**
	 * Goes through the main screen's profile button, so the editor receives the same intent a tap
	 * sends; start registers it to be destroyed after the test.
	 */
	private ProfileEditActivity openEditor() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.profileButton).performClick();
		return start(ProfileEditActivity.class, nextStarted(main, ProfileEditActivity.class));
	}

	/** The picker that this screen started for a result, checked by class. */
	private static IntentForResult picker(Activity from, Class<? extends Activity> type) {
		// Each call takes the next queued for-result start, so calls must follow the order in
		// which the screen started its pickers.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Hands a picker's result back by request code: the serie levels start equal intents. */
	private static void back(Activity caller, IntentForResult started, Activity picker) {
		// The picker must have finished, which it does after calling setResult. Its result code
		// and data then go to the caller under the original request code.
		assertTrue(picker.isFinishing());
		shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	private static File png(int width, int height) throws Exception {
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void playerEditsProfileAndSaves() throws Exception {
		// The stored user carries country_id 3, which the editor is expected to preselect once the
		// countries load.
		JSONObject stored = backend.user(PLAYER_ID).put("country_id", 3);
		stored.remove("password");
		User.setUser(stored, RuntimeEnvironment.getApplication());
		ProfileEditActivity edit = openEditor();
		assertEquals("Mario", text(edit, R.id.nomeSelfGiocatore));
		assertEquals("182", text(edit, R.id.altezzaSelfGiocatore));
		assertEquals("1995-04-12", text(edit, R.id.birthdayField));
		assertEquals("Centrocampista", text(edit, R.id.roleField));
		// A player sees the role as text, and the role spinner stays hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.roleSpinner).getVisibility());
		Spinner countries = (Spinner) edit.findViewById(R.id.countrySpinner);
		// Countries arrive from the backend asynchronously, so the test waits for all five before
		// reading the selection.
		idleUntil(() -> countries.getCount() == 5);
		assertEquals("Argentina", ((Country) countries.getSelectedItem()).getName());

		// birthday through the date picker
		edit.findViewById(R.id.birthdayField).performClick();
		idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("datepicker") != null);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager()
				.findFragmentByTag("datepicker")).getDialog();
		// The picker opens on the stored birthday; its month reads 3 because DatePicker months
		// count from 0.
		assertEquals(1995, date.getDatePicker().getYear());
		assertEquals(3, date.getDatePicker().getMonth());
		date.updateDate(2000, 0, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> text(edit, R.id.birthdayField).equals("2000-01-02"));

		// team
		Button team = (Button) edit.findViewById(R.id.squadraSelfGiocatore);
		team.performClick();
		// The team field starts TeamSelectionActivity for a result. Its list holds four teams, and
		// the search narrows it to one before the pick.
		IntentForResult started = picker(edit, TeamSelectionActivity.class);
		TeamSelectionActivity teams = start(TeamSelectionActivity.class, started.intent);
		idleUntil(() -> list(teams) != null && list(teams).getCount() == 4);
		search(teams, "napoli");
		assertEquals(1, list(teams).getCount());
		click(list(teams), 0);
		back(edit, started, teams);
		assertEquals("SSC Napoli Vomero", team.getText().toString());

		// serie, three levels down
		edit.findViewById(R.id.serieSelfGiocatore).performClick();
		// Each serie level starts the next level for a result, so three activities are open at
		// once; indexes 3, 1 and 1 choose the path down.
		IntentForResult[] intents = {picker(edit, SerieSelectionActivity.class), null, null};
		SerieSelectionActivity[] levels = new SerieSelectionActivity[3];
		levels[0] = start(SerieSelectionActivity.class, intents[0].intent);
		idleUntil(() -> list(levels[0]).getCount() == 4);
		for (int level = 0; level < 2; level++) {
			click(list(levels[level]), level == 0 ? 3 : 1);
			intents[level + 1] = picker(levels[level], SerieSelectionActivity.class);
			levels[level + 1] = start(SerieSelectionActivity.class, intents[level + 1].intent);
		}
		click(list(levels[2]), 1);
		// Results travel back bottom-up: each level gets its child's pick and passes it on to its
		// parent, ending in the editor's serie field.
		back(levels[1], intents[2], levels[2]);
		back(levels[0], intents[1], levels[1]);
		back(edit, intents[0], levels[0]);
		assertEquals("Eccellenza Lazio", text(edit, R.id.serieSelfGiocatore));

		// avatar from a picked file
		File file = png(200, 300);
		pickFromGallery(edit, Uri.fromFile(file));
		Bitmap avatar = ((BitmapDrawable) ((ImageButton) edit.findViewById(R.id.avatarSelf)).getDrawable()).getBitmap();
		assertEquals(160, avatar.getWidth());
		assertTrue(shadowOf(avatar).getDescription().contains(file.getPath()));

		// Non-ASCII letters and a typographic apostrophe check that the names survive form
		// encoding and the round trip.
		type(edit, R.id.nomeSelfGiocatore, "Niccolò");
		type(edit, R.id.cognomeSelfGiocatore, "Dell’Acqua");
		// Spinner position 3 is expected to be saved as country_id 4.
		countries.setSelection(3);
		edit.findViewById(R.id.salvaSelfGiocatore).performClick();
		// Two toasts are checked: the wait ends on the latest one, and showedToast confirms the
		// other appeared too.
		idleUntil(() -> "Utente aggiornato".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(ShadowToast.showedToast("Profilo salvato"));
		// The backend copy shows that the save carried each field, and has_avatar shows the
		// picture was stored as well.
		JSONObject saved = backend.user(PLAYER_ID);
		assertEquals("Niccolò", saved.getString("first_name"));
		assertEquals("Dell’Acqua", saved.getString("last_name"));
		assertEquals("2000-01-02", saved.getString("birthday"));
		assertEquals(3, saved.getInt("team_id"));
		assertEquals("Eccellenza Lazio", saved.getString("serie"));
		assertEquals(4, saved.getInt("country_id"));
		assertTrue(saved.getBoolean("has_avatar"));
		// The locally stored user must be refreshed too, thumbnail included, and a new editor
		// opened below shows the saved names.
		User user = User.getUser(RuntimeEnvironment.getApplication());
		assertEquals("Niccolò", user.getFirstName());
		assertEquals(saved.getString("thumbnail"), user.getThumbnail());
		ProfileEditActivity again = openEditor();
		assertEquals("Niccolò", text(again, R.id.nomeSelfGiocatore));
		assertEquals("Dell’Acqua", text(again, R.id.cognomeSelfGiocatore));
	}

	/** Answers every query with an empty cursor whose one column is the URI's last segment. */
	public static class PictureProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {uri.getLastPathSegment()}); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void pickFromGallery(ProfileEditActivity edit, Uri picture) {
		edit.findViewById(R.id.avatarSelf).performClick();
		// Item 1 of the avatar dialog picks from the gallery; the camera test below uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// receiveResult answers the intent the editor started, as a gallery would, with the chosen
		// URI as data.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picture));
	}

	@Test
	public void pictureThatCannotBeReadIsLeftOutOfSave() throws Exception {
		signIn(PLAYER_ID);
		ProfileEditActivity edit = openEditor();
		// With invalid image data disallowed, decoding bytes that are not an image yields no
		// bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Robolectric.setupContentProvider(PictureProvider.class, "pictures");
		// Three picks that cannot become an avatar: a DATA lookup with no rows, a URI whose cursor
		// has only a title column, and a text file.
		pickFromGallery(edit, Uri.parse("content://pictures/" + MediaStore.Images.Media.DATA));
		pickFromGallery(edit, Uri.parse("content://pictures/title"));
		File text = File.createTempFile("picture", ".txt");
		text.deleteOnExit();
		pickFromGallery(edit, Uri.fromFile(text));

		edit.findViewById(R.id.salvaSelfGiocatore).performClick();
		idleUntil(() -> "Utente aggiornato".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(ShadowToast.showedToast("Profilo salvato"));
		// Saving still succeeds, and the backend records no avatar.
		assertTrue(!backend.user(PLAYER_ID).getBoolean("has_avatar"));
	}

	@Test
	public void cameraPictureArrivesAfterEditorIsRecreated() throws Exception {
		signIn(PLAYER_ID);
		// Built directly rather than through start, because the test recreates it and destroys it
		// itself at the end.
		ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
		ProfileEditActivity edit = controller.get();
		edit.findViewById(R.id.avatarSelf).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		// The editor names the file the camera should write, and the test plays the camera by
		// copying a PNG there.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(png(200, 300).toPath(), new File(output.getPath()).toPath());

		// Recreation drops the instance that started the camera, as a configuration change would;
		// the new instance still has to know where the picture went.
		edit = controller.recreate().get();
		// Data is null, as with camera apps that only write to EXTRA_OUTPUT, so the path must come
		// from the editor's own state.
		shadowOf(edit).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		Bitmap avatar = ((BitmapDrawable) ((ImageButton) edit.findViewById(R.id.avatarSelf)).getDrawable()).getBitmap();
		assertTrue(shadowOf(avatar).getDescription().contains(output.getPath()));
		controller.pause().stop().destroy();
	}

	@Test
	public void agentPicksRoleFromSpinnerAndSeesAgentCareers() {
		signIn(AGENT_ID);
		ProfileEditActivity edit = openEditor();
		// Agents see neither the player-only section nor the role text; their role is chosen from
		// a spinner of five entries.
		assertEquals(View.GONE, edit.findViewById(R.id.playerOnlyView).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.roleField).getVisibility());
		Spinner roles = (Spinner) edit.findViewById(R.id.roleSpinner);
		idleUntil(() -> roles.getCount() == 5);
		assertEquals("Procuratore", roles.getSelectedItem());

		edit.findViewById(R.id.careerButton).performClick();
		CareersActivity careers = start(CareersActivity.class, nextStarted(edit, CareersActivity.class));
		TableLayout table = (TableLayout) careers.findViewById(R.id.tableView);
		idleUntil(() -> table.getVisibility() == View.VISIBLE);
		// A header row plus two career rows; the agent header has four cells, where the player's
		// has six.
		assertEquals(3, table.getChildCount());
		assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals("Osservatore", ((TextView) table.getChildAt(1).findViewById(R.id.career_role)).getText().toString());
	}

	private CareersActivity openCareers() {
		ProfileEditActivity edit = openEditor();
		edit.findViewById(R.id.careerButton).performClick();
		return start(CareersActivity.class, nextStarted(edit, CareersActivity.class));
	}

	@Test
	public void playerCareersUnderPlayerHeader() {
		signIn(PLAYER_ID);
		TableLayout table = (TableLayout) openCareers().findViewById(R.id.tableView);
		idleUntil(() -> table.getVisibility() == View.VISIBLE);
		// A header row plus the seeded player's three career rows.
		assertEquals(4, table.getChildCount());
		assertEquals(6, ((TableRow) table.getChildAt(0)).getChildCount());
		TableRow first = (TableRow) table.getChildAt(1);
		assertEquals("2012/13", ((TextView) first.findViewById(R.id.career_stagione)).getText().toString());
		assertEquals("18", ((TextView) first.findViewById(R.id.career_presenze)).getText().toString());
	}

	@Test
	public void newUserHasNoCareers() throws Exception {
		// Registering adds a third user after the two seeds, so the new player is signed in by id
		// 3.
		post("register", NEW_PLAYER);
		signIn(3);
		CareersActivity careers = openCareers();
		// With no careers, the no-result view appears and the table stays hidden.
		idleUntil(() -> careers.findViewById(R.id.noresultView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, careers.findViewById(R.id.tableView).getVisibility());
	}

	@Test
	public void notificationRowsShowTextDateUnreadMarkerAndSender() throws Exception {
		// A local PNG URI lets the image loader show the sender's picture without the network.
		String picture = Uri.fromFile(png(48, 48)).toString();
		NotificationsAdapter adapter = new NotificationsAdapter(RuntimeEnvironment.getApplication());
		adapter.add(new Notification(new JSONObject("{\"id\":1,\"type_id\":1,\"unread\":1,"
				+ "\"description\":\"Mario Rossi ti ha taggato\",\"created_on\":\"2014-03-05 14:30:00\","
				+ "\"from\":{\"id\":1,\"thumbnail\":\"" + picture + "\"}}")));
		adapter.add(new Notification(new JSONObject("{\"id\":2,\"type_id\":3,\"unread\":0,"
				+ "\"description\":\"Giulia Bianchi ti segue\",\"from\":{\"id\":2}}")));

		View row = adapter.getView(0, null, null);
		assertEquals("Mario Rossi ti ha taggato", ((TextView) row.findViewById(R.id.textView)).getText().toString());
		// created_on is shown as month/day/year without the time.
		assertEquals("3/5/2014", ((TextView) row.findViewById(R.id.dateView)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.unreadView).getVisibility());
		ImageView sender = (ImageView) row.findViewById(R.id.pictureView);
		// The picture is set asynchronously; the wait ends once the loader has applied a circle
		// drawable.
		idleUntil(() -> sender.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);

		// The row is recycled for the second item, which has no date and is already read, so every
		// field must be reset rather than left over from the first item.
		assertTrue(row == adapter.getView(1, row, null));
		assertEquals("Giulia Bianchi ti segue", ((TextView) row.findViewById(R.id.textView)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.dateView)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.unreadView).getVisibility());
	}
}
