/*
 * Robolectric tests of the profile and settings screens against the in-memory server of the
 * TestServer rule. They cover saving a profile, switch changes with their privacy update,
 * clean-and-restore, deactivation, restoring contacts and their pictures, and the FAQ, about and
 * update entries. Each test opens an activity through AppHost and acts on its views or its "Ok"
 * menu item. It then checks the properties in DatabaseHelper and the user record on the server.
 * Confirmations go through confirm, which clicks the latest alert's positive button and then calls
 * AppHost.idle before any assertion.
 */
package com.tortavia.ims.setting;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.next;
import static com.tortavia.ims.AppHost.open;
import static com.tortavia.ims.AppHost.selectMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.account.ManageProfileActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.SyncService;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.tabactivity.WelcomeActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TestServer server = new TestServer();

	private DatabaseHelper db;
	private String me;
	private String friend;

	@Before
	public void setUp() throws Exception {
		db = server.device("9800000601");
		me = Util.getIMSNo();
		friend = server.register("+919800000602", "Friend");
	}

	private SettingsActivity settings() {
		return open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void profileIsSavedOnTheServerAndKeepsThePassword() {
		ManageProfileActivity profile = open(ManageProfileActivity.class, new Intent(app(), ManageProfileActivity.class));
		// A fresh profile shows an empty website field, so the value typed below is a real change.
		assertEquals("", ((EditText) profile.findViewById(R.id.website)).getText().toString());
		((EditText) profile.findViewById(R.id.firstName)).setText("Mira");
		((EditText) profile.findViewById(R.id.website)).setText("mira.example");
		// a picker that answers with a URI alone
		profile.findViewById(R.id.profilePic).performClick();
		// The next started activity is the picker the click launched, and its RESULT_OK answer is
		// fed straight back to the profile screen.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
		selectMenu(profile, "Ok");
		AppHost.waitForNext(HomeTabActivity.class);
		assertEquals("Mira", server.server.users.get(me).name);
		assertEquals("Mira", db.getPropertyValue(Constant.PROFILE_FIRST_NAME));
		assertEquals("mira.example", db.getPropertyValue(Constant.PROFILE_WEBSITE));
		// Saving the profile must leave the KEY property untouched.
		assertEquals("secret", db.getPropertyValue(Constant.KEY));
	}

	@Test
	public void anUnchangedProfileIsNotSentAndAnyEditedFieldIsSaved() {
		// Setting the server name directly makes an upload visible: the server's profile update
		// overwrites the name, so "Kept" survives only if nothing was sent.
		server.server.users.get(me).name = "Kept";
		selectMenu(open(ManageProfileActivity.class, new Intent(app(), ManageProfileActivity.class)), "Ok");
		next(HomeTabActivity.class);
		assertEquals("Kept", server.server.users.get(me).name);
		// The second round edits the city alone, checking that one changed field is enough for a
		// save.
		ManageProfileActivity profile = open(ManageProfileActivity.class, new Intent(app(), ManageProfileActivity.class));
		((EditText) profile.findViewById(R.id.city)).setText("Pune");
		selectMenu(profile, "Ok");
		AppHost.waitForNext(HomeTabActivity.class);
		assertEquals("Pune", db.getPropertyValue(Constant.PROFILE_CITY));
	}

	@Test
	public void settingsAreSavedWithThePrivacyUpdateAndASyncStartsOnOpen() {
		SettingsActivity settings = settings();
		// Merely opening settings starts SyncService with SYNC_INSTANCES, checked before any
		// switch is touched.
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("SYNC_INSTANCE", sync.getStringExtra("SYNC_INSTANCES"));
		((Switch) settings.findViewById(R.id.sound)).setChecked(false);
		((Switch) settings.findViewById(R.id.shareWithOffice)).setChecked(false);
		selectMenu(settings, "Ok");
		AppHost.waitForNext(HomeTabActivity.class);
		assertEquals("false", db.getPropertyValue(Constant.PLAY_SOUND));
		assertEquals("false", db.getPropertyValue(Constant.SHARED_WITH_OFFICE));
		// The server stores all privacy keys sent. office follows the switch turned off, while
		// family, untouched, arrives as "true".
		assertEquals("false", server.server.users.get(me).privacy.get("office"));
		assertEquals("true", server.server.users.get(me).privacy.get("family"));
	}

	@Test
	public void unchangedSettingsGoHomeWithoutAPrivacyUpdate() {
		// The server's privacy handler writes all five keys, so an empty map proves no privacy
		// update reached it.
		settings();
		SettingsActivity settings = settings();
		selectMenu(settings, "Ok");
		next(HomeTabActivity.class);
		assertTrue(server.server.users.get(me).privacy.isEmpty());
	}

	@Test
	public void cleanAndRestoreWipesTheDataAndStartsOver() {
		settings().findViewById(R.id.cleanRestore).performClick();
		confirm();
		assertNull(db.getPropertyValue(Constant.IMS_NO_KEY));
		assertNotEquals(me, Util.getIMSNo());
		next(WelcomeActivity.class);
	}

	@Test
	public void deactivationEndsTheAccountAndWipesTheData() {
		settings().findViewById(R.id.deactivate).performClick();
		confirm();
		AppHost.waitForNext(WelcomeActivity.class);
		// An inactive user is treated by the server as unknown on every endpoint.
		assertFalse(server.server.users.get(me).active);
		assertNull(db.getPropertyValue(Constant.IMS_NO_KEY));
		assertNotEquals(me, Util.getIMSNo());
	}

	@Test
	public void personalContactsAndTheirPicturesAreRestored() {
		// The friend is first synced to the server's contact book and then removed locally, so
		// only the restore can bring the row back.
		AppHost.addCaller(db, friend, "Friend", "IMS", "SELF");
		Util.syncAll(app());
		AppHost.runServices();
		db.removeCallers(db.getCallerByPhoneNo(friend).getCallerId());
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(5, 5, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// The picture is set directly on the server record, so the restore must return this exact
		// string; NO_WRAP keeps it free of line breaks.
		server.server.users.get(friend).pic = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

		SettingsActivity settings = settings();
		settings.findViewById(R.id.restorePersonalContact).performClick();
		confirm();
		AppHost.runServices();
		assertEquals("Friend", db.getCallerByPhoneNo(friend).getCallerName());
		// The picture restore needs no confirmation: runServices follows the click directly.
		settings.findViewById(R.id.restoreContactPic).performClick();
		AppHost.runServices();
		assertEquals(server.server.users.get(friend).pic, db.getCallerByPhoneNo(friend).getCallerPic());
	}

	@Test
	public void faqAboutAndUpdateOpen() {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.FAQ).performClick();
		assertEquals("FAQ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		android.webkit.WebView page = (android.webkit.WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("http://support.example/faq.php", shadowOf(page).getLastLoadedUrl());
		settings.findViewById(R.id.about).performClick();
		AboutActivity about = next(AboutActivity.class);
		assertEquals("Version " + Util.VERSION_CODE, ((TextView) about.findViewById(R.id.version)).getText().toString());
		// Update shows a ProgressDialog, not an alert.
		settings.findViewById(R.id.update).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
	}
}
