/*
 * Runs background sync work handed in by intents on the IntentService worker thread. Depending on
 * the request extra, it exchanges messages with the server or syncs and pulls contacts, then
 * broadcasts the server's reply to the home and message screens and posts grouped notifications.
 * onHandleIntent opens the DatabaseHelper field that displayNotifications and displayNotification
 * later read, so those methods assume it has already run. The latest server reply is kept in
 * pushResponseStr, which displayNotifications checks for the update marker. loadSignedInState
 * fills static session values in Util and ConnectionUtil from stored properties.
 */
package com.tortavia.ims.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.messaging.MessageActivity;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.ContactUtil;
import com.tortavia.ims.util.MessagingUtil;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SyncService extends IntentService {

	/**
	 * Intent extra key whose value selects the work: AUTO_SYNC_DATA, AUTO_PUSH_DATA or
	 * PULL_PERSONAL_DATA; any other value does no request work.
	 */
	public static final String REQUEST_STRING = "myRequest";
	public static final String RESPONSE_MESSAGE = "myResponseMessage";
	/**
	 * Intent extra key; the value SYNC_INSTANCE makes this service start RegistrationIntentService
	 * after the request, passing the same key and value on.
	 */
	public static final String REQUEST_INSTANCE = "SYNC_INSTANCES";

	/**
	 * Created anew for each handled intent in onHandleIntent and then read by both notification
	 * methods.
	 */
	private DatabaseHelper databaseHelper;

	public SyncService() {
		// The name given to the superclass labels the IntentService worker thread.
		super("SyncServices");

	}

	/**
	 * Loads the signed-in state (IMS number, password, phone, country code, secure mode and host)
	 * from the stored properties into Util and ConnectionUtil, for a process that holds none yet.
	 */
	public static void loadSignedInState(DatabaseHelper databaseHelper) {
		String myPhoneNo = databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
		String myCountryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
		Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
		Util.imsPassword = databaseHelper.getPropertyValue(Constant.KEY);
		String useSecureConnection = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
		// A missing secure-mode property falls back to the mode "false".
		if (useSecureConnection != null) {
			ConnectionUtil.setConnectionMode(useSecureConnection);
		} else {
			ConnectionUtil.setConnectionMode("false");
		}

		Util.myPhoneNo = myPhoneNo;
		Util.myCountryCode = myCountryCode;

		String hostURL = databaseHelper.getPropertyValue(Constant.HOST_NAME);
		// On the first load with no stored host, the default ConnectionUtil.HOST is saved as a
		// property so later loads find it.
		if (hostURL == null) {
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.HOST_NAME);
			propertyConfig.setValue(ConnectionUtil.HOST);
			databaseHelper.createPropertyConfig(propertyConfig);
			hostURL = ConnectionUtil.HOST;
		}
		ConnectionUtil.hostUrl = hostURL + "/";
		// The full URL is ConnectionUtil.connectionMode followed by the host and a trailing slash.
		ConnectionUtil.hostURL = ConnectionUtil.connectionMode + ConnectionUtil.hostUrl;
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		try {
			Util.IS_FORCE = false;
			Util.IN_ACTIVE_COUNT = 1;
			databaseHelper = new DatabaseHelper(getApplicationContext());
			String request = workIntent.getStringExtra(REQUEST_STRING);
			String requestInstance = workIntent.getStringExtra(REQUEST_INSTANCE);

			// With no connection nothing runs, including the SYNC_INSTANCE chaining below.
			if (ConnectionUtil.isConnected(this)) {

				if ("AUTO_SYNC_DATA".equals(request)) {
					// After a process restart the static sign-in values can be empty, so they are
					// reloaded from the database before talking to the server.
					if (Util.getIMSNo() == null || "".equals(Util.getIMSNo())) {
						loadSignedInState(databaseHelper);
					}
					try {
						if (ConnectionUtil.isConnected(SyncService.this)) {
							String syncContacts = ContactUtil.syncContacts(this, databaseHelper);
							pushResponseStr = MessagingUtil.sendReceiveInfo(SyncService.this, databaseHelper);
							// Notifications and broadcasts happen only when the reply is
							// non-blank, is not the "Unable to connect" text, and contains at
							// least one of the received, delivered, sent or update markers; a
							// reply without any marker is ignored.
							if (pushResponseStr != null && !"".equals(pushResponseStr.trim())
									&& !"Unable to connect".equals(pushResponseStr)
									&& (pushResponseStr.indexOf(Constant.MESSAGE_RECEIVED) != -1
									|| pushResponseStr.indexOf(Constant.MESSAGE_DELIVERED) != -1
									|| pushResponseStr.indexOf(Constant.MESSAGE_SENT) != -1
									|| pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1)) {
								displayNotifications();
								Intent intent = new Intent();
								intent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(PUSH_RESPONSE_STRING, pushResponseStr);
								intent.putExtra(PULL_RESPONSE_STRING, pushResponseStr);
								// The same intent goes out twice, first to the home tab receiver
								// and then, with its action changed, to the message screen; each
								// delivery reaches only receivers holding the C2D_MESSAGE
								// permission.
								sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
								intent.setAction(MessageActivity.PROCESS_RESPONSE);
								sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
							}

							// A contact sync result containing "PUSHED" tells the home tab to
							// refresh its contact list.
							if (syncContacts.indexOf("PUSHED") != -1) {
								Intent broadIntent = new Intent();
								broadIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS,
										"REFRESH_CONTACTS");
								sendBroadcast(broadIntent, Manifest.permission.C2D_MESSAGE);
							}

						}
					} catch (Exception e) {

					}

				} else if ("AUTO_PUSH_DATA".equals(request)) {

					// Unlike AUTO_SYNC_DATA, this path does not reload the sign-in state or check
					// markers: any non-blank reply other than "Unable to connect" triggers
					// notifications and broadcasts.
					pushResponseStr = MessagingUtil.sendReceiveInfo(getApplicationContext(), databaseHelper);
					if (pushResponseStr != null && !"".equals(pushResponseStr.trim())
							&& !"Unable to connect".equals(pushResponseStr)) {
						displayNotifications();
						Intent intent = new Intent();
						intent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(PUSH_RESPONSE_STRING, pushResponseStr);
						intent.putExtra(PULL_RESPONSE_STRING, pushResponseStr);
						sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);

						intent.setAction(MessageActivity.PROCESS_RESPONSE);
						sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);

					}
				} else if ("PULL_PERSONAL_DATA".equals(request)) {
					ContactUtil.syncContacts(this, databaseHelper);
					// The pulled result is stored in pushResponseStr but is neither broadcast nor
					// notified.
					pushResponseStr = ContactUtil.pullMyContacts(databaseHelper);
				}

				if ("SYNC_INSTANCE".equals(requestInstance)) {
					Intent syncInstanceIntent = new Intent(SyncService.this, RegistrationIntentService.class);
					syncInstanceIntent.putExtra(REQUEST_INSTANCE, "SYNC_INSTANCE");
					startService(syncInstanceIntent);
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * The last reply for the current intent; displayNotifications reads it to decide on the update
	 * notice.
	 */
	public String pushResponseStr;
	public String pullResponseStr;

	public static final String PUSH_RESPONSE_STRING = "pushResponse";

	public static final String PULL_RESPONSE_STRING = "pullResponse";

	protected void displayNotifications() {
		// Sorts conversations with unread messages into four buckets by number (#NEWS, #BIRTHDAY,
		// #ALERT, everything else), building one preview line per conversation and summing the
		// unread counts per bucket.
		List<MessageDetails> groupedCallDetails = databaseHelper.getAllGroupedCallDetails();
		int imsCount = 0;
		ArrayList<String> imsMessageList = new ArrayList<String>();
		ArrayList<String> newsMessageList = new ArrayList<String>();
		ArrayList<String> birthdayMessageList = new ArrayList<String>();
		ArrayList<String> alertMessageList = new ArrayList<String>();
		int newsCount = 0;
		int birthdayCount = 0;
		int alertCount = 0;
		int size = 0;
		for (MessageDetails messageDetails : groupedCallDetails) {
			// The unread count is refreshed from the database for each conversation, and
			// conversations with zero unread are skipped.
			messageDetails.setUnread(databaseHelper.getUnreadMessageCount(messageDetails.getNo()));
			if (messageDetails.getUnread() != 0) {
				size++;
				String messageString = null;
				// Media messages are previewed as the sender plus a camera or video-camera emoji,
				// not their stored text.
				if (messageDetails.getMessage().startsWith("IMAGE#")) {
					messageString =
							(messageDetails.getCallerName() == null ? messageDetails.getNo() : messageDetails.getCallerName()) + " # "
									+ Util.getEmojiByUnicode(0x1F4F7) + " Image";
				} else if (messageDetails.getMessage().startsWith("VIDEO#")) {
					messageString =
							(messageDetails.getCallerName() == null ? messageDetails.getNo() : messageDetails.getCallerName()) + " # "
									+ Util.getEmojiByUnicode(0x1F4F9) + " Video";
				} else if (messageDetails.getMessageType().equals("G")) {
					// Group messages show only their HTML-stripped text with no sender prefix; for
					// example, if the limit were 30, a 40-character text would become its first 30
					// characters plus "...".
					String groupMessage = Util.removeHTML(messageDetails.getMessage());
					messageString = groupMessage.length() > Constant.SHORT_MESSAGE_LENGTH
							? groupMessage.substring(0, Constant.SHORT_MESSAGE_LENGTH) + "..." : groupMessage;
				} else {
					// Other messages show the sender name (or the number when no name is known),
					// then " # ", then the truncated text. HTML is removed from the whole string
					// and line breaks become spaces.
					messageString = Util.removeHTML(new String(
							(messageDetails.getCallerName() == null ? messageDetails.getNo() : messageDetails.getCallerName()) + " # "
									+ (messageDetails.getMessage().length() > Constant.SHORT_MESSAGE_LENGTH ? messageDetails.getMessage()
											.substring(0, Constant.SHORT_MESSAGE_LENGTH)+"..." : messageDetails.getMessage()))
											.replace("\n", " ").replace("\r", " "));
				}
				if ("#NEWS".equals(messageDetails.getNo())) {
					newsMessageList.add(messageString);
					// Each unread value is cast to int as it is added to its bucket's total.
					newsCount = (int) (newsCount + messageDetails.getUnread());
				} else if ("#BIRTHDAY".equals(messageDetails.getNo())) {
					birthdayMessageList.add(messageString);
					birthdayCount = (int) (birthdayCount + messageDetails.getUnread());
				} else if ("#ALERT".equals(messageDetails.getNo())) {
					alertMessageList.add(messageString);
					alertCount = (int) (alertCount + messageDetails.getUnread());
				} else {
					imsMessageList.add(messageString);
					imsCount = (int) (imsCount + messageDetails.getUnread());
				}
			}
		}
		String showNotification = databaseHelper.getPropertyValue(Constant.SHOW_NOTIFICATION);

		// The update notice is posted regardless of the show-notification setting or user
		// activity.
		if (pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1) {
			displayNotification(R.drawable.message1, "IMS Update", "New update is available.", 101, null);
		}

		// A bucket notifies only when it has unread messages, notifications are not switched off
		// with "false" and the user is not active; a missing setting counts as on.
		if (imsCount != 0 && !"false".equals(showNotification)
				&& !Util.IS_USER_ACTIVE) {
			// Each bucket has its own fixed id, so a later run replaces that bucket's notification
			// instead of adding another.
			displayNotification(R.drawable.message1, "IMS ", imsCount + " new message received", 203, imsMessageList);
		}
		if (newsCount != 0 && !"false".equals(showNotification)
				&& !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.news1, "News ", newsCount + " new news received", 204, newsMessageList);
		}
		if (birthdayCount != 0 && !"false".equals(showNotification)
				&& !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.birthday2, "Birthday ", birthdayCount + " new birthday alert", 205, birthdayMessageList);
		}
		if (alertCount != 0 && !"false".equals(showNotification)
				&& !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.alert1, "Alert ", alertCount + " new alert received", 206, alertMessageList);
		}
	}

	/**
	 * Builds an inbox-style notification that lists each preview line and then the summary msg. It
	 * posts the notification under mesageId, then plays the default notification sound unless the
	 * PLAY_SOUND property is "false".
	 */
	protected void displayNotification(int icon, String title, final String msg, long mesageId, ArrayList<String> messageList) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setContentTitle(title)
				.setContentText(msg);
		Intent resultIntent = new Intent(this, HomeTabActivity.class);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(title);
		if (messageList != null) {
			for (int i = 0; i < messageList.size(); i++) {
				inboxStyle.addLine(String.valueOf(messageList.get(i)));
			}
		}
		inboxStyle.addLine(msg);
		mBuilder.setStyle(inboxStyle);
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		// The category is set only from Lollipop on and the tap intent only from KitKat on; below
		// KitKat the notification carries no content intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(HomeTabActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// The back stack holds HomeTabActivity's declared parents, then HomeTabActivity.
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, updated on each call.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The long id is cast to int for NotificationManager.notify.
		mNotificationManager.notify((int) mesageId, mBuilder.build());
		String playSound = databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
		Uri notificationSound;
		try {
			notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (notificationSound != null && !"false".equals(playSound)) {
				MediaPlayer mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(getApplicationContext(), notificationSound);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMediaPlayer.prepare();
				// The player releases itself when playback finishes, since no reference to it is
				// kept.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			// A sound failure is only logged; by this point the notification is already posted.
			e.printStackTrace();
		}

	}

}
