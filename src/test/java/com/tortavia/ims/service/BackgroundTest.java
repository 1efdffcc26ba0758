/*
 * Robolectric tests of the app's background work: the alarms set at boot, periodic and push-only
 * runs of SyncService, the push and token-refresh services, and the pulling of announced profile
 * pictures. Each test starts from a device registered through the TestServer rule, with a second
 * registered user as the friend. Services are driven directly with Robolectric's service
 * controllers. Each test then checks the database, the posted notifications, the broadcasts or the
 * services started next.
 */
package com.tortavia.ims.service;

import static com.tortavia.ims.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.receiver.BootReceiver;
import com.tortavia.ims.receiver.SyncRequestReceiver;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.SecurityUtil;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Rule
	public TestServer server = new TestServer();

	private DatabaseHelper db;
	/**
	 * Read from Util after device(...) returns, so it holds whatever IMS number that call left
	 * there.
	 */
	private String me;
	private String friend;

	@Before
	public void setUp() throws Exception {
		db = server.device("9800000501");
		me = Util.getIMSNo();
		friend = server.register("+919800000502", "Friend");
		// A static flag, so it is set again before each test rather than keeping whatever a
		// previous test left in it.
		Util.IS_USER_ACTIVE = false;
	}

	/**
	 * Posts as the friend to the in-memory server's apps_info.php. Everything after "@!!" is split
	 * on "~" into addressee, text encrypted with SecurityUtil and type "I", so the text waits on
	 * the server as a message for me.
	 */
	private void fromFriend(String text) {
		server.post("apps_info.php", "imsNo", friend, "i", "0~x~@!!" + me + "~" + SecurityUtil.encrypt(text, null) + "~I");
	}

	@Test
	public void bootSchedulesTheSyncAndWakeUpAlarms() {
		SyncRequestReceiver.isRunning = false;
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// One boot must leave exactly two alarms. The first is the sync alarm, repeating every
		// Util.DELAY, and its PendingIntent's saved intent carries myRequest AUTO_SYNC_DATA.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		Intent sync = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals("AUTO_SYNC_DATA", sync.getStringExtra("myRequest"));
		assertEquals(Util.DELAY, shadowOf(alarms).getScheduledAlarms().get(0).interval);
	}

	@Test
	public void periodicSyncNotifiesNewMessagesWithTheirText() {
		AppHost.addCaller(db, friend, "Friend", "IMS", "SELF");
		fromFriend("Lunch at one?");
		// A notice goes to every active user, so me gets a #NEWS message as well as the friend's.
		server.server.notice("#NEWS", "Rain today");
		// The stored IMS number is cleared before the run, and the assertion after it expects me
		// back, so the sync must restore the number itself.
		Util.setIMSNo("");
		// handleIntent runs the IntentService's work on the test thread, so every assertion below
		// sees the finished sync.
		Robolectric.buildIntentService(SyncService.class, new Intent(app(), SyncService.class)
				.putExtra("myRequest", "AUTO_SYNC_DATA").putExtra("SYNC_INSTANCES", "SYNC_INSTANCE")).create().handleIntent();
		assertEquals(me, Util.getIMSNo());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The friend's message is expected under id 203 and the notice under 204. Each line reads
		// "sender # text", with the friend shown by the caller name added above.
		Notification ims = shadowOf(notifications).getNotification(203);
		assertTrue(Arrays.toString(lines(ims)), Arrays.asList(lines(ims)).contains("Friend # Lunch at one?"));
		assertTrue(Arrays.asList(lines(shadowOf(notifications).getNotification(204))).contains("#NEWS # Rain today"));
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Turns the inbox-style EXTRA_TEXT_LINES into Strings so they can be compared with equals. A
	 * notification without that extra gives a null array, and the loop then throws
	 * NullPointerException.
	 */
	private static String[] lines(Notification notification) {
		CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String[] text = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			text[i] = lines[i].toString();
		}
		return text;
	}

	@Test
	public void pushOnlySyncSendsAndPullsMessages() {
		// more pending messages than one exchange takes: the new message comes with the first
		long id = 0;
		// Using <= runs the loop MAX_RECORD_COUNT + 1 times; with a count of 10 that makes 11
		// pending messages. id keeps the last one created.
		for (int i = 0; i <= Util.MAX_RECORD_COUNT; i++) {
			id = db.createMessage(AppHost.message(me, friend, friend, "Sent by push " + i, "N", "O"));
		}
		fromFriend("Pulled by push");
		Robolectric.buildIntentService(SyncService.class, new Intent(app(), SyncService.class)
				.putExtra("myRequest", "AUTO_PUSH_DATA")).create().handleIntent();
		// The last message can only reach S if the push-only run went on past its first exchange.
		assertEquals("S", db.getMessageDetails(id).getStatus());
		// MAX_RECORD_COUNT + 1 sent rows plus the one pulled from the friend give MAX_RECORD_COUNT
		// + 2 rows for that number.
		assertEquals(Util.MAX_RECORD_COUNT + 2, db.getMessageDetailsByNo(friend).size());
		// The first broadcast's pushResponse must report both a sent and a received message.
		String pushed = shadowOf(app()).getBroadcastIntents().get(0).getStringExtra("pushResponse");
		assertTrue(pushed, pushed.contains(Constant.MESSAGE_RECEIVED) && pushed.contains(Constant.MESSAGE_SENT));
	}

	@Test
	public void pushedDeliveryReportAndRefreshAreHandled() {
		// Server id "12" is what the delivery report "D_@!!12" below refers to.
		MessageDetails m = AppHost.message(me, friend, friend, "Hi", "S", "O");
		m.setServerMessageId("12");
		long id = db.createMessage(m);
		// Each payload comes through a fresh service start. The assertions that follow require
		// three things: the report marks the message D, REFRESH starts exactly one sync, and the
		// unknown text starts nothing.
		for (String message : new String[] { "D_@!!12", "REFRESH", "something else" }) {
			Robolectric.buildService(IMSFcmListenerService.class, new Intent().putExtra("from", "ims").putExtra("message", message))
					.create().startCommand(0, 1);
		}
		assertEquals("D", db.getMessageDetails(id).getStatus());
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals("AUTO_SYNC_DATA", sync.getStringExtra("myRequest"));
		assertEquals(null, shadowOf(app()).getNextStartedService());

		// A token-refresh event must start a service carrying SYNC_INSTANCES set to SYNC_INSTANCE.
		Robolectric.buildService(IMSInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
				.create().startCommand(0, 1);
		assertEquals("SYNC_INSTANCE", shadowOf(app()).getNextStartedService().getStringExtra("SYNC_INSTANCES"));
	}

	@Test
	public void announcedPicturesArePulled() {
		// A 6x6 PNG, sent URL-safe Base64 encoded, becomes the friend's server picture.
		Bitmap bitmap = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		AppHost.addCaller(db, friend, "Friend", "IMS", "SELF");
		// The contact row must reach the server before the profile update. A new picture is
		// announced only to users whose book holds the friend's number or who share a group with
		// the friend.
		server.post("apps_sync_contacts.php", "imsNo", me, "info", friend + "~Friend~0~0~1~1~1~A^*^");
		server.post("apps_update_profile.php", "imsNo", friend, "name", "Friend", "status", "",
				"pic", Base64.encodeToString(png.toByteArray(), Base64.URL_SAFE));
		// The app's own sync then runs, so the announced picture is fetched and stored.
		AppHost.launch();
		Util.syncAll(app());
		AppHost.runServices();
		assertNotNull(db.getCallerByPhoneNo(friend).getCallerPic());
		assertEquals("0", db.getCallerByPhoneNo(friend).getCallerCountry());
		// The file is named after the friend's number without its first character, plus ".jpg",
		// under Util.PROFILE_PIC_PATH.
		assertTrue(new File(Util.PROFILE_PIC_PATH + friend.substring(1) + ".jpg").exists());
	}
}
