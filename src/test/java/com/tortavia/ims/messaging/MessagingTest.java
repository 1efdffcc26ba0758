/*
 * Runs messaging end to end: this device, signed in through TestServer, talks with two other
 * registered numbers while the tests post to the server as the friend, run the app's sync and
 * services, and check screens and database rows. setUp stores both numbers as IMS callers,
 * launches the app and waits for HomeTabActivity, whose tabs later tests read. The helpers post a
 * message from the friend, fetch what waits for the friend, run a full sync followed by the queued
 * services, and open a conversation. Tests cover the home tabs and broadcasts, reading and sending
 * text, paging and forwarding, pictures, service channels, shared content and expiry.
 */
package com.tortavia.ims.messaging;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.clickRow;
import static com.tortavia.ims.AppHost.next;
import static com.tortavia.ims.AppHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.FakeProvider;
import com.tortavia.ims.R;
import com.tortavia.ims.TestServer;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.contacts.SelectContactActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.sharing.ReceivingDataActivity;
import com.tortavia.ims.tabactivity.AllMessagesActivity;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.SecurityUtil;
import com.tortavia.ims.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	@Rule
	public TestServer server = new TestServer();

	private DatabaseHelper db;
	/**
	 * This device's IMS number, read from Util after server.device has signed in.
	 */
	private String me;
	private String friend;
	private String other;
	/**
	 * Home screen reached after launch; tests reach the Messages tab through its local activity
	 * manager.
	 */
	private HomeTabActivity home;

	@Before
	public void setUp() throws Exception {
		db = server.device("9800000401");
		me = Util.getIMSNo();
		friend = server.register("+919800000402", "Friend");
		other = server.register("+919800000403", "Other");
		AppHost.addCaller(db, friend, "Friend", "IMS", "SELF");
		AppHost.addCaller(db, other, "Other", "IMS", "SELF");
		AppHost.launch();
		home = AppHost.waitForNext(HomeTabActivity.class);
	}

	private void fromFriend(String text) {
		// Posts to the server as the friend, addressed to this device; the text is encrypted with
		// SecurityUtil.encrypt and a null key before it is posted.
		server.post("apps_info.php", "imsNo", friend, "i", "0~x~@!!" + me + "~" + SecurityUtil.encrypt(text, null) + "~I");
	}

	private String friendPulls() {
		// Returns the server's reply for the friend; tests search it for the Base64 form of what
		// this device sent.
		return server.post("apps_info.php", "imsNo", friend, "i", "~x~");
	}

	private static void sync() {
		Util.syncAll(app());
		// Services are run after syncAll so the sync's results have reached the database before
		// the test goes on.
		AppHost.runServices();
	}

	private MessageActivity conversation(String no) {
		// The number is passed as the callerPhoneNo extra, which picks the conversation to show.
		return open(MessageActivity.class, new Intent(app(), MessageActivity.class).putExtra("callerPhoneNo", no));
	}

	private static byte[] png() {
		// A small solid-colour bitmap compressed as PNG gives real image bytes for the picture
		// tests.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3F51B5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void homeShowsTabsAndAnswersItsBroadcasts() {
		android.view.Menu menu = shadowOf((Activity) home).getOptionsMenu();
		// the white tab titles stand on a dark bar
		assertEquals(app().getColor(R.color.statusBarColor), ((android.graphics.drawable.ColorDrawable) home.getTabWidget().getBackground()).getColor());
		home.getTabHost().setCurrentTab(1);
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
		for (int i = 0; i < menu.size(); i++) {
			String title = String.valueOf(menu.getItem(i).getTitle());
			// On tab 1 every menu item is visible except Video Call, Search and New message; the
			// title is the failure message, so a failure names the item.
			assertEquals(title, !"Video Call".equals(title) && !"Search".equals(title) && !"New message".equals(title),
					menu.getItem(i).isVisible());
		}
		AllMessagesActivity messages = (AllMessagesActivity) home.getLocalActivityManager().getActivity("Messages");
		ListView list = (ListView) messages.findViewById(R.id.listview);
		assertEquals(0, list.getAdapter().getCount());
		// A message written straight to the database does not appear until the refresh broadcast
		// is delivered on idle.
		db.createMessage(AppHost.message(friend, me, friend, "Hi", "D", "I"));
		Intent refresh = new Intent(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT);
		app().sendBroadcast(refresh.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_MESSAGE, "REFRESH_MESSAGE"));
		AppHost.idle();
		assertEquals(1, list.getAdapter().getCount());

		Intent call = new Intent(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT);
		// An incoming-call broadcast makes home start CallActivity, passing the "incCall" type on.
		app().sendBroadcast(call.putExtra("type", "incCall").putExtra("callerPhoneNo", friend).putExtra("message", "CALL 127.0.0.1 lo"));
		AppHost.idle();
		Intent incoming = AppHost.peekStarted();
		assertEquals(com.tortavia.ims.call.CallActivity.class.getName(), incoming.getComponent().getClassName());
		assertEquals("incCall", incoming.getStringExtra("type"));
	}

	@Test
	public void conversationIsReadAndATextGoesOutAndIsDelivered() {
		fromFriend("Hello");
		fromFriend("Are you there?");
		sync();
		AllMessagesActivity messages = (AllMessagesActivity) home.getLocalActivityManager().getActivity("Messages");
		ListView list = (ListView) messages.findViewById(R.id.listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Friend", ((TextView) row.findViewById(R.id.lineOne)).getText().toString());
		// Both unsynced incoming messages count as unread until the conversation is opened.
		assertEquals("2", ((TextView) row.findViewById(R.id.lineTwoUnread)).getText().toString());
		clickRow(list, 0);
		MessageActivity conversation = next(MessageActivity.class);
		// Opening the conversation clears the unread count; its list shows three rows for the two
		// messages.
		assertEquals(0, db.getUnreadMessageCount(friend));
		assertEquals(3, ((ListView) conversation.findViewById(R.id.listview)).getAdapter().getCount());

		EditText text = (EditText) conversation.findViewById(R.id.messageText);
		assertEquals("Send", ((TextView) conversation.findViewById(R.id.sendButton)).getText().toString());
		text.setText("   ");
		// Whitespace-only text is not queued.
		conversation.findViewById(R.id.sendButton).performClick();
		assertTrue(db.getPendingMessageDetails().isEmpty());
		text.setText("Yes, here");
		conversation.findViewById(R.id.sendButton).performClick();
		assertEquals(1, db.getPendingMessageDetails().size());
		// Running the services sends the queued message, turning its row "S" and leaving it
		// waiting on the server for the friend.
		AppHost.runServices();
		assertTrue(db.getPendingMessageDetails().isEmpty());
		ListView rows = (ListView) conversation.findViewById(R.id.listview);
		assertEquals("S", ((MessageDetails) rows.getItemAtPosition(rows.getAdapter().getCount() - 1)).getStatus());
		assertTrue(friendPulls().contains(java.util.Base64.getEncoder().encodeToString("Yes, here".getBytes())));
		sync();
		MessageDetails sent = null;
		// getMessageDetailsByNo returns every message with the friend, so the sent one is found by
		// its text.
		for (MessageDetails m : db.getMessageDetailsByNo(friend)) {
			if ("Yes, here".equals(m.getMessage())) {
				sent = m;
			}
		}
		// The sync after the friend's pull marks the sent message delivered.
		assertEquals("D", sent.getStatus());
	}

	@Test
	public void olderMessagesLoadAndAMessageIsForwarded() {
		for (int i = 0; i < 25; i++) {
			fromFriend("Message " + i);
		}
		sync();
		MessageActivity conversation = conversation(friend);
		ListView list = (ListView) conversation.findViewById(R.id.listview);
		// Of 25 messages the conversation first shows 22 rows, the first of display type 3;
		// loading older messages raises the count to 26.
		assertEquals(22, list.getAdapter().getCount());
		assertEquals(3, ((MessageDetails) list.getItemAtPosition(0)).getDisplayType());
		conversation.loadOldMessage();
		assertEquals(26, list.getAdapter().getCount());

		int last = list.getAdapter().getCount() - 1;
		// A long click on the last row, "Message 24", enters selection mode, which the Forward
		// menu acts on.
		list.getOnItemLongClickListener().onItemLongClick(list, null, last, last);
		assertTrue(conversation.isSelectedMode);
		AppHost.selectMenu(conversation, "Forward");
		SelectContactActivity picker = next(SelectContactActivity.class);
		ListView contacts = (ListView) picker.findViewById(R.id.listview);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			if (other.equals(((CallerDetails) contacts.getItemAtPosition(i)).getCallerPhoneNo())) {
				clickRow(contacts, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(MessageActivity.class);
		// Forwarding queues a new pending message to the other number with the selected text.
		assertEquals("Message 24", db.getPendingMessageDetails().get(0).getMessage());
		assertEquals(other, db.getPendingMessageDetails().get(0).getToNo());
	}

	@Test
	public void picturesAreSentDownloadedAndPreviewed() throws Exception {
		MessageActivity conversation = conversation(friend);
		assertEquals("Attach", ((TextView) conversation.findViewById(R.id.attachButton)).getText().toString());
		// Attach starts a picker for a result; the test answers it with a content URI whose stream
		// is the PNG.
		conversation.findViewById(R.id.attachButton).performClick();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Robolectric.setupContentProvider(FakeProvider.class, "media");
		shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
		shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picked));
		// The outgoing picture message is first in the list, and its status "S" means the upload
		// finished.
		AppHost.waitFor(() -> "S".equals(db.getMessageDetailsByNo(friend).get(0).getStatus()));
		String pulled = friendPulls();
		// Only the first six Base64 characters of the prefix are compared; they do not change with
		// what the message carries after it.
		assertTrue(pulled, pulled.contains(java.util.Base64.getEncoder().encodeToString("IMAGE#".getBytes()).substring(0, 6)));

		byte[] picture = png();
		// The reply, with its leading MHBS~ removed, is the id the server gave the friend's
		// picture, and the incoming row carries it.
		String id = server.post("apps_send_pic.php", "imsNo", friend, "to", me, "img", Base64.encodeToString(picture, Base64.URL_SAFE),
				"ext", "jpg", "thumb", "", "key", Util.md5("friend's picture")).replace("MHBS~", "");
		sync();
		conversation.refreshMessage();
		ListView list = (ListView) conversation.findViewById(R.id.listview);
		int position = list.getAdapter().getCount() - 1;
		MessageDetails incoming = (MessageDetails) list.getItemAtPosition(position);
		assertEquals(id, incoming.getServerMessageId());
		// An incoming picture ends with "#DOWNLOAD" until fetched; the retry area starts the
		// download.
		assertTrue(incoming.getMessage().endsWith("#DOWNLOAD"));
		list.getAdapter().getView(position, null, list).findViewById(R.id.retryLayout).performClick();
		AppHost.waitFor(() -> !db.getMessageDetails(incoming.getMessageId()).getMessage().endsWith("DOWNLOAD"));
		MessageDetails downloaded = db.getMessageDetails(incoming.getMessageId());
		// After download the message holds a local path under IMAGE_PATH with an IMG- file name,
		// which the preview opens.
		assertTrue(downloaded.getMessage(), downloaded.getMessage().startsWith("IMAGE#" + Util.IMAGE_PATH + "IMG-"));
		conversation.openMediaPreview(downloaded);
		PreviewMediaMessages preview = next(PreviewMediaMessages.class);
		assertTrue(((android.widget.ImageView) preview.findViewById(R.id.background)).getDrawable() != null);

		// a picture deleted while it downloads
		server.post("apps_send_pic.php", "imsNo", friend, "to", me, "img", Base64.encodeToString(picture, Base64.URL_SAFE),
				"ext", "jpg", "thumb", "", "key", Util.md5("another picture"));
		sync();
		conversation.refreshMessage();
		position = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(position, null, list).findViewById(R.id.retryLayout).performClick();
		// The row is removed while its download may still be running.
		db.removeMessage(((MessageDetails) list.getItemAtPosition(position)).getMessageId());
		final boolean[] after = new boolean[1];
		// execute runs on AsyncTask's default serial executor, so this empty task finishes only
		// after tasks queued before it; waiting for it lets that earlier work end before the test
		// goes on.
		new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				after[0] = true;
			}
		}.execute();
		AppHost.waitFor(() -> after[0]);

		// a picture kept in a folder whose name has a dot goes out with its own extension
		java.io.File kept = new java.io.File(Util.IMAGE_PATH + "Saved.pictures/kept.png");
		kept.getParentFile().mkdirs();
		java.nio.file.Files.write(kept.toPath(), png());
		conversation.sendImageFile(kept.getPath(), "png");
		AppHost.waitFor(() -> db.getMessageDetailsByNo(friend).stream()
				.anyMatch(m -> m.getMessage().startsWith("IMAGE#" + Util.IMAGE_PATH + "Sent/IMG-") && m.getMessage().contains(".png#EXT=png#")));
	}

	@Test
	public void serviceChannelsAndTheUpdateNoticeArrive() {
		server.server.notice("#NEWS", "Rain today");
		server.server.notice("#ALERT", "Storm warning");
		server.server.notice("#IMS_SYSTEM", "UPDATE version 2");
		sync();
		// The system notice marks an update as available in the property store.
		assertEquals(Constant.YES, db.getPropertyValue(Constant.IS_UPDATE_AVAILABLE));
		NotificationActivity news = open(NotificationActivity.class,
				Util.viewMessages(app(), newsRow(), home));
		ListView list = (ListView) news.findViewById(R.id.listview);
		assertEquals("Rain today", ((MessageDetails) list.getItemAtPosition(1)).getMessage());
		assertEquals("News", news.getActionBar().getTitle());

		open(HomeTabActivity.class, new Intent(app(), HomeTabActivity.class));
		// Opening home again shows the update dialog, whose title has a trailing space.
		assertEquals("Update ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static MessageDetails newsRow() {
		MessageDetails row = new MessageDetails();
		row.setNo("#NEWS");
		return row;
	}

	@Test
	public void sharedTextIsSentToTheChosenContactAndOtherFormatsAreRefused() {
		// a share can start the app's process, which holds no signed-in state yet
		Util.setIMSNo(null);
		ConnectionUtil.hostUrl = ConnectionUtil.HOST + "/";
		// Whitespace-only text and real text go through the same picker; only the real text is
		// queued.
		for (String text : new String[] { "   ", "Look at this" }) {
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
			share.setClassName(app(), ReceivingDataActivity.class.getName());
			ReceivingDataActivity receiving = open(ReceivingDataActivity.class, share);
			ListView contacts = (ListView) receiving.findViewById(R.id.listview);
			assertEquals(2, contacts.getAdapter().getCount());
			clickRow(contacts, 0);
			next(MessageActivity.class);
		}
		assertEquals(1, db.getPendingMessageDetails().size());
		assertEquals("Look at this", db.getPendingMessageDetails().get(0).getMessage());
		// The queued message still carries this device's number, even though Util's copy was
		// cleared.
		assertEquals(me, db.getPendingMessageDetails().get(0).getFromNo());
		AppHost.runServices();
		assertTrue(db.getPendingMessageDetails().isEmpty());

		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
		many.setClassName(app(), ReceivingDataActivity.class.getName());
		// Several images are refused: the activity finishes at once and shows a toast.
		assertTrue(open(ReceivingDataActivity.class, many).isFinishing());
		assertEquals("Format not supported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredMessagesAreDeletedWhenTheSettingIsOn() {
		// Expired messages are deleted only while this setting is "true".
		db.setProperty(Constant.AUTO_DELETE_NOTIFICATION, "true");
		MessageDetails old = AppHost.message("#NEWS", me, "#NEWS", "Yesterday's news", "D", "I");
		old.setExpireDuration(1);
		// 2 * 24 * 60 * 60 * 1000 ms is 172800000 ms, two days, well beyond an expire duration of
		// 1.
		old.setMessageCreatedOn(new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		db.createMessage(old);
		open(AllMessagesActivity.class, new Intent(app(), AllMessagesActivity.class));
		// Opening the message list is enough to delete the expired news row.
		assertTrue(db.getMessageDetailsByNo("#NEWS").isEmpty());
	}
}
