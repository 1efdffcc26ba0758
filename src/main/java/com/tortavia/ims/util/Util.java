/*
 * Holds the session of the signed-in user in static fields that every server call reads at the
 * moment it runs, so they must be filled before any of those calls. Phone helpers normalise
 * numbers to international form, match them to a country and turn service numbers into labels,
 * while codeList builds the numbered code lists that getKeyByValue maps back to codes. The Intent
 * builders only assemble extras for the contact, group and conversation screens, and the caller
 * starts them. Each server method goes through post, which adds the credentials and turns a
 * missing reply or any exception into a fixed failure string instead of throwing.
 */
package com.tortavia.ims.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Html;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.ContactDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.contacts.ContactsActivity;
import com.tortavia.ims.contacts.CreateCallerActivity;
import com.tortavia.ims.contacts.CreateGroupActivity;
import com.tortavia.ims.messaging.MessageActivity;
import com.tortavia.ims.messaging.NotificationActivity;
import com.tortavia.ims.service.SyncService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared state and helpers of the app: the signed-in user, folders, lists of codes, and the calls
 * to the IMS server.
 */
public class Util {

	public static final boolean DEBUG = false;
	public static final String VERSION_CODE = "1";
	public static final long DELAY = 60000L;
	/**
	 * AlarmManager's fifteen-minute interval, 900000 milliseconds.
	 */
	public static final long WAKE_DELAY = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	public static final int MAX_RECORD_COUNT = 10;
	public static final String IMS_ACCOUNT_TYPE = "com.tortavia.ims.IMS_ACCOUNT";
	public static final boolean CALL = true;
	public static final boolean VIDEO_CALL = false;

	/**
	 * Read once when the class loads, so every path below keeps the storage root that was current
	 * at that moment.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Each path ends in "/" so a file name can be appended directly, which is how
	 * checkFolderStructure builds the "Sent/" folders.
	 */
	public static final String IMAGE_PATH = ROOT + "/IMS/Images/";
	public static final String VIDEO_PATH = ROOT + "/IMS/Videos/";
	public static final String PROFILE_PIC_PATH = ROOT + "/IMS/ProfilePictures/";

	/**
	 * Process-wide and unsynchronised; post sends imsPassword with every request, and
	 * validateInvite and register send InstanceID and InstanceToken, all read at call time.
	 */
	public static String imsPassword;
	public static String myPhoneNo;
	public static String myCountryCode;
	public static String InstanceToken;
	public static String InstanceID;
	public static boolean IS_USER_ACTIVE;
	public static boolean HOME_DONT_CHANGE;
	public static boolean IS_ACCOUNT_REGISTRATION;
	public static boolean IS_ACTIVE;
	public static boolean IS_FORCE;
	public static int IN_ACTIVE_COUNT;

	/**
	 * Sent by post under the key "imsNo" with every request.
	 */
	private static String imsNo;

	public static String getIMSNo() {
		return imsNo;
	}

	public static void setIMSNo(String no) {
		imsNo = no;
	}

	/**
	 * SERVICES and SERVICE_NAMES are parallel: entry i of one is labelled by entry i of the other,
	 * so both must keep the same length and order; "#IMS" and "#IMS_SYSTEM" both show as "IMS".
	 */
	private static final String[] SERVICES = { "#IMS", "#INFO", "#NEWS", "#ALERT", "#BIRTHDAY", "#IMS_SYSTEM" };
	private static final String[] SERVICE_NAMES = { "IMS", "Info", "News", "Alert", "Birthday", "IMS" };

	/**
	 * Exact, case-sensitive match against the list; null matches nothing and gives false.
	 */
	public static boolean isService(String no) {
		for (String service : SERVICES) {
			if (service.equals(no)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For example "#NEWS" gives "News" and "#IMS_SYSTEM" gives "IMS"; any other name, null
	 * included, comes back unchanged.
	 */
	public static String transformName(String name) {
		for (int i = 0; i < SERVICES.length; i++) {
			if (SERVICES[i].equals(name)) {
				return SERVICE_NAMES[i];
			}
		}
		return name;
	}

	/**
	 * A new map on each call; LinkedHashMap keeps insertion order, so lists built from it show
	 * India first.
	 */
	public static LinkedHashMap<String, String> getCountryList() {
		LinkedHashMap<String, String> countries = new LinkedHashMap<String, String>();
		countries.put("+91", "India");
		countries.put("+1", "USA");
		countries.put("+44", "United Kingdom");
		countries.put("+61", "Australia");
		countries.put("+65", "Singapore");
		countries.put("+971", "UAE");
		countries.put("+49", "Germany");
		countries.put("+33", "France");
		return countries;
	}

	/**
	 * Keys are the 1-based positions as strings, in order: codeList("a", "b") gives {"1"="a",
	 * "2"="b"}.
	 */
	private static Map<String, String> codeList(String... names) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			map.put(String.valueOf(i + 1), names[i]);
		}
		return map;
	}

	public static Map<String, String> getTypeList() {
		return codeList("IMS", Constant.IMS_GROUP, "Phone Contact", "Personal");
	}

	/**
	 * Thirty-two names, so codes run from "1" (Friend) to "32" (Phone); inserting a name in the
	 * middle renumbers every name after it.
	 */
	public static Map<String, String> getSubTypeList() {
		return codeList("Friend", "Family", "Office", "Neighbour", "Relative", "Banking", "Insurance", "Loan",
				"Personal Loan", "Home Loan", "Financial Products", "Credit Cards", "Real Estate", "Education",
				"Health", "Consumer Goods", "Automobiles", "Communication", "Prepaid Connection",
				"Postpaid Connection", "Datacard Connection", "Broadcasting", "Entertainment", "Tourism",
				"Service", "Home Appliance", "Other", "Group Contact", "Home", "Mobile", "Work", "Phone");
	}

	/**
	 * Linear scan returning the first key in iteration order whose value matches, or null; for
	 * example "Family" in getSubTypeList gives "2". A null value in the map would throw
	 * NullPointerException here.
	 */
	public static String getKeyByValue(Map<String, String> map, String value) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * The international form of a number: formatting removed, "00" read as "+", and a local number
	 * (a single leading 0 dropped) prefixed with the country code.
	 */
	public static String getPhoneNo(String countryCode, String number) {
		// Strips whitespace, hyphens and parentheses first, so "098 765-4321" becomes "0987654321"
		// before the prefix checks; a null number throws NullPointerException.
		String no = number.replaceAll("[\\s\\-()]", "");
		if (no.startsWith("+")) {
			return no;
		}
		// "0044207" becomes "+44207"; this test has to come before the single-zero test or one
		// zero would survive.
		if (no.startsWith("00")) {
			return "+" + no.substring(2);
		}
		// Only one leading zero is dropped: with "+91", "0987654321" gives "+91987654321".
		if (no.startsWith("0")) {
			no = no.substring(1);
		}
		return countryCode + no;
	}

	/**
	 * Longest matching dialling code wins, so "+6591234567" gives "Singapore"; a null number or
	 * one with no listed code gives "".
	 */
	public static String getCountry(String number) {
		String country = "";
		int longest = 0;
		for (Map.Entry<String, String> entry : getCountryList().entrySet()) {
			if (number != null && number.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
				longest = entry.getKey().length();
				country = entry.getValue();
			}
		}
		return country;
	}

	/**
	 * A new array on each call, so a caller that changes it affects no one else.
	 */
	public static int[] getId() {
		return new int[] { R.drawable.person2, R.drawable.contact, R.drawable.ims1, R.drawable.info, R.drawable.news };
	}

	public static int[] getGroupId() {
		return new int[] { R.drawable.group2, R.drawable.groupcontact, R.drawable.group, R.drawable.alert, R.drawable.birthday1 };
	}

	public static String[] getColor() {
		return new String[] { "#E57373", "#F06292", "#BA68C8", "#9575CD", "#7986CB", "#64B5F6", "#4DB6AC", "#81C784",
				"#FFB74D", "#A1887F" };
	}

	/**
	 * Null is read as ""; Html.fromHtml drops tags and decodes entities, leaving plain text.
	 */
	public static String removeHTML(String html) {
		return Html.fromHtml(html == null ? "" : html).toString();
	}

	/**
	 * Code points above 0xFFFF become a surrogate pair, so 0x1F600 gives a string of length 2; an
	 * invalid code point throws IllegalArgumentException.
	 */
	public static String getEmojiByUnicode(int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	/**
	 * The full printed trace, including "Caused by" sections.
	 */
	public static String getErrorStr(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The digest is read as an unsigned number and padded by %032x to 32 hex digits, since
	 * BigInteger drops leading zeros. A null text throws inside the try and comes out as
	 * IllegalStateException.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The six-digit invitation code for one inviter and invitee.
	 */
	public static String getValidationCode(String myNo, String inviteeNo, String extra) {
		// The 32-digit hex digest is read back as a number and reduced mod 1000000; a remainder of
		// 4213 gives "004213". The same three inputs always give the same code, and a null part is
		// concatenated as "null".
		long value = new BigInteger(md5(myNo + inviteeNo + extra), 16).mod(BigInteger.valueOf(1000000)).longValue();
		return String.format("%06d", value);
	}

	/**
	 * mkdirs creates missing parents and simply returns false when a folder already exists, so
	 * repeated calls are harmless; each folder has its own try, so one failure does not stop the
	 * others.
	 */
	public static void checkFolderStructure(String rootPath) {
		String[] folders = { IMAGE_PATH, IMAGE_PATH + "Sent/", VIDEO_PATH, VIDEO_PATH + "Sent/", PROFILE_PIC_PATH };
		for (String folder : folders) {
			try {
				new File(folder).mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the current primary clip with plain text labelled "IMS".
	 */
	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("IMS", text));
	}

	/**
	 * Precondition: the activity must have an action bar, since getActionBar returns null
	 * otherwise and the next line would throw.
	 */
	public static void setupActionBar(Activity activity, Context context) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setIcon(R.drawable.ic_transparent);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setupStatusBar(activity);
	}

	/**
	 * The base setup runs first, then the title is set on the same action bar.
	 */
	public static void setupActionBar(Activity activity, Context context, String title) {
		setupActionBar(activity, context);
		activity.getActionBar().setTitle(title);
	}

	public static void setupStatusBar(Activity activity) {
		setStatusBarColor(activity, R.color.statusBarColor);
	}

	public static void setupWelcomeStatusBar(Activity activity) {
		setStatusBarColor(activity, R.color.welcomeBackgroundColor);
	}

	/**
	 * Window.setStatusBarColor exists from API 21; on older devices the status bar keeps its theme
	 * colour. color is a resource id, resolved here.
	 */
	private static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
		}
	}

	/**
	 * Both this and getOnlyScreenWidthDP return widthPixels unchanged, a count of physical pixels
	 * with no density scaling.
	 */
	public static int getScreenWidthDP(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getOnlyScreenWidthDP(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A round avatar: the centre square of the picture inside a circle.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		// Null in gives null out, so callers can pass the result of a failed decode straight
		// through.
		if (bitmap == null) {
			return null;
		}
		// The shorter side sets the square: a 400x300 picture gives side 300.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The opaque circle must be drawn first, because SRC_IN on the next draw keeps picture
		// pixels only where the canvas is already opaque; the ARGB_8888 output leaves the corners
		// transparent.
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square: for 400x300, left is 50 and top is 0, so the source rectangle is
		// (50, 0, 350, 300).
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		return output;
	}

	/**
	 * Null or empty numbers return null before any query is made.
	 */
	public static ContactDetails getContactDisplayNameByNumber(Context context, String number) {
		if (number == null || number.isEmpty()) {
			return null;
		}
		// Uri.encode percent-escapes characters such as "+" and "#" so the number stays a single
		// path segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor c = context.getContentResolver().query(uri, new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID }, null, null, null)) {
			// Only the first matching contact is used; no match gives null.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			ContactDetails contactDetails = new ContactDetails();
			contactDetails.setContactName(c.getString(0));
			contactDetails.setContactPhotoId(c.getLong(1));
			return contactDetails;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * photoId is the _ID of the photo's Data row; a missing row, a null blob, undecodable data or
	 * any exception all give null.
	 */
	public static Bitmap queryContactImage(Context context, long photoId) {
		try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=?",
				new String[] { String.valueOf(photoId) }, null)) {
			if (c != null && c.moveToFirst() && c.getBlob(0) != null) {
				byte[] data = c.getBlob(0);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a saved contact or group on the contact screen.
	 */
	public static Intent addCaller(Context context, CallerDetails callerDetails, Activity activity) {
		// Null callerDetails gives null, so callers must check before starting the intent.
		if (callerDetails == null) {
			return null;
		}
		return contactIntent(activity, callerDetails.getCallerPhoneNo(), callerDetails.getCallerId());
	}

	/**
	 * Opens the contact screen for the number of a conversation; a callerId of 0 is a number that
	 * is not saved.
	 */
	public static Intent addCaller(Context context, MessageDetails messageDetails, Activity activity) {
		// Precondition: messageDetails must not be null; there is no check here.
		return contactIntent(activity, messageDetails.getNo(), messageDetails.getCallerId());
	}

	private static Intent contactIntent(Activity activity, String phoneNo, long callerId) {
		Intent intent = new Intent(activity, ContactsActivity.class);
		// With CLEAR_TOP, an existing ContactsActivity in the task is brought forward and the
		// activities above it are closed, instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("callerPhoneNo", phoneNo);
		intent.putExtra("callerId", callerId);
		// The simple class name of the calling activity, so the opened screen can tell where it
		// came from.
		intent.putExtra("source", activity.getClass().getSimpleName());
		return intent;
	}

	/**
	 * An empty name, update false and callerId 0 together describe a contact that is not saved
	 * yet.
	 */
	public static Intent addNewCaller(Context context, Activity activity, String phoneNo) {
		Intent intent = new Intent(activity, CreateCallerActivity.class);
		intent.putExtra("callerPhoneNo", phoneNo);
		intent.putExtra("callerName", "");
		intent.putExtra("update", false);
		intent.putExtra("callerId", 0L);
		intent.putExtra("source", activity.getClass().getSimpleName());
		return intent;
	}

	/**
	 * The group form: a new group when group is null, else that group to edit.
	 */
	public static Intent addGroup(Context context, CallerDetails group, Activity activity) {
		Intent intent = new Intent(activity, CreateGroupActivity.class);
		intent.putExtra("callerPhoneNo", group == null ? "" : group.getCallerPhoneNo());
		intent.putExtra("callerName", group == null ? "" : group.getCallerName());
		// update is true only when an existing group was passed, matching the non-zero callerId
		// below.
		intent.putExtra("update", group != null);
		intent.putExtra("callerId", group == null ? 0L : group.getCallerId());
		intent.putExtra("source", activity.getClass().getSimpleName());
		return intent;
	}

	/**
	 * Opens the conversation with a number; the service numbers have their own screen.
	 */
	public static Intent viewMessages(Context context, MessageDetails messageDetails, Activity activity) {
		// Service numbers, as isService matches them, go to NotificationActivity; every other
		// number goes to MessageActivity.
		Intent intent = new Intent(activity, isService(messageDetails.getNo()) ? NotificationActivity.class
				: MessageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("callerPhoneNo", messageDetails.getNo());
		intent.putExtra("callerName", messageDetails.getCallerName());
		intent.putExtra("callerId", messageDetails.getCallerId());
		intent.putExtra("callerType", messageDetails.getCallerType());
		return intent;
	}

	/**
	 * Opens the conversation and hands it a message to forward or share once.
	 */
	public static Intent viewMessages(Context context, MessageDetails messageDetails, Activity activity, String type,
			String message) {
		Intent intent = viewMessages(context, messageDetails, activity);
		// The same extras as the plain overload, with type and message added.
		intent.putExtra("type", type);
		intent.putExtra("message", message);
		return intent;
	}

	/**
	 * Asks SyncService for a full sync now: contacts and groups pushed, messages sent and pulled.
	 */
	public static void syncAll(Context context) {
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("myRequest", "AUTO_SYNC_DATA");
		intent.putExtra("SYNC_INSTANCES", "DONT_SYNC_INSTANCE");
		// startService returns at once; the sync runs in the service afterwards, so nothing is
		// synced when this method returns.
		context.startService(intent);
	}

	/**
	 * Posts key/value pairs, with the own number and password, to an endpoint of the IMS server.
	 * Returns the reply, "Unable to ..." when there is none and "Unable to ... (Error)" when the call
	 * fails.
	 */
	private static String post(String endpoint, String failure, String... keyValues) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The credentials go in first, so a pair whose key is "imsNo" or "password" would
			// replace them.
			params.put("imsNo", getIMSNo());
			params.put("password", imsPassword);
			// keyValues must hold an even count; with an odd count keyValues[i + 1] throws, and
			// the catch below turns that into the "(Error)" reply.
			for (int i = 0; i < keyValues.length; i += 2) {
				params.put(keyValues[i], keyValues[i + 1]);
			}
			String reply = ConnectionUtil.postData(endpoint, params);
			// A null reply becomes the plain failure text, so callers never receive null from
			// here.
			return reply == null ? failure : reply;
		} catch (Exception e) {
			return failure + " (Error)";
		}
	}

	public static String validateInvite(String mobileNo, String code, String deviceId, String simId) {
		// InstanceID and InstanceToken are read from the static fields now, so they must already
		// be set.
		return post("apps_validate_invite.php", "Unable to validate", "mobileNo", mobileNo, "code", code, "deviceId",
				deviceId, "simId", simId, "instanceId", InstanceID, "token", InstanceToken);
	}

	public static String register(String mobileNo, String countryCode, String name) {
		return post("apps_register.php", "Unable to register", "mobileNo", mobileNo, "countryCode", countryCode,
				"name", name, "instanceId", InstanceID, "token", InstanceToken);
	}

	public static String updateInstance(String instanceId, String token) {
		return post("apps_update_instance.php", "Unable to update", "instanceId", instanceId, "token", token);
	}

	public static String updateProfile(String image, String status, String name) {
		return post("apps_update_profile.php", "Unable to update", "pic", image, "status", status, "name", name);
	}

	public static String updatePrivacy(String family, String relative, String friend, String office, String neighbour) {
		return post("apps_update_privacy.php", "Unable to update", "family", family, "relative", relative, "friend",
				friend, "office", office, "neighbour", neighbour);
	}

	public static String deactivateMobileNo(String mobileNo, String countryCode, String subscriberId, String deviceId) {
		return post("apps_deactivate.php", "Unable to deactivate", "mobileNo", mobileNo, "countryCode", countryCode,
				"subscriberId", subscriberId, "deviceId", deviceId);
	}

	public static String createGroup(String groupNo, String name, String syncAction, String encodedImage) {
		String reply = post("apps_create_group.php", "UNABLE_TO_DO", "groupNo", groupNo, "name", name, "action",
				syncAction, "pic", encodedImage == null ? "" : encodedImage);
		// Tells a failed call apart from a missing reply: an exception gives "UNABLE_TO_DO_ERROR",
		// while no reply stays "UNABLE_TO_DO".
		return "UNABLE_TO_DO (Error)".equals(reply) ? "UNABLE_TO_DO_ERROR" : reply;
	}

	public static String syncContact(String numbers) {
		return post("apps_find_friends.php", "Unable to sync", "numbers", numbers);
	}

	public static String invite(String myNo, String inviteeNo, String code) {
		return post("apps_invite.php", "Unable to invite", "from", myNo, "to", inviteeNo, "code", code);
	}

	public static String getProfilePic(String phoneNo, boolean thumb) {
		// The boolean travels as "Y" or "N".
		return post("apps_get_profile_pic.php", "Unable to get", "no", phoneNo, "thumb", thumb ? "Y" : "N");
	}

	public static String sendPicMessage(String to, String img, String ext, String thumb, String key) {
		return post("apps_send_pic.php", "Unable to send", "to", to, "img", img, "ext", ext, "thumb", thumb, "key", key);
	}

	public static String getPicMessage(String serverMsgId) {
		return post("apps_get_pic.php", "Unable to send", "id", serverMsgId);
	}
}
