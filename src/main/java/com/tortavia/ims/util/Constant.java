/*
 * Shared text constants: status words, property keys and numeric-string codes for caller
 * categories, blocking, sharing, settings and profile fields. Every field is public, static and
 * not final, so any code can reassign it at runtime.
 */
package com.tortavia.ims.util;

public class Constant {
	/**
	 * Held as text like every value here except SHORT_MESSAGE_LENGTH, so a count comparison has to
	 * parse it first.
	 */
	public static String MAX_MEMBER_COUNT = "2000";

	public static String BLOCK = "BLOCK";
	public static String SILENT = "SILENT";
	public static String ALLOW = "ALLOW";

	public static String YES = "YES";
	public static String NO = "NO";

	public static String DOWNLOADED = "DOWNLOADED";

	public static String VERSION_KEY = "VERSION";
	/**
	 * Property key under which ContactUtil stores the timestamp token that leads each pulled
	 * record list.
	 */
	public static String LAST_PULLED_ON_KEY = "LAST_PULLED_ON";
	/**
	 * Ends with a space so an invitation code can be appended directly.
	 */
	public static String INVITE_MESSAGE = "Join IMS today. Click http://downloads.example/apps to download. Your invitation code is ";

	public static String MESSAGE_SENT = "MESSAGE_SENT";
	public static String MESSAGE_RECEIVED = "MESSAGE_RECEIVED";
	public static String MESSAGE_DELIVERED = "MESSAGE_DELIVERED";

	public static String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";

	/**
	 * Caller categories, block modes, sharing groups and settings are numeric strings in the range
	 * "1" to "17".
	 */
	public static String PHONE_BOOK_CONTACTS_CALLER_INFO = "1";
	public static String PERSONAL_CONTACTS_CALLER_INFO = "2";
	public static String UNKNOWN_CONTACTS_CALLER_INFO = "3";
	public static String SUGGESTED_CONTACTS_CALLER_INFO = "4";
	
	public static String OUTGOING_CALLER_INFO = "13";

	public static String UNKNOWN_CALLER_BLOCK = "5";
	public static String SUGGESTED_CALLER_BLOCK = "6";
	public static String PUBLIC_CALLER_BLOCK = "7";

	public static String SHARED_WITH_FAMILY = "8";
	public static String SHARED_WITH_RELATIVE = "9";
	public static String SHARED_WITH_FRIEND = "10";
	public static String SHARED_WITH_OFFICE = "11";
	public static String SHARED_WITH_NAIGHBOUR = "12";
	public static String SHOW_NOTIFICATION="13";
	public static String PLAY_SOUND="14";
	public static String USE_SECURE_CONNECTION="15";
	public static String AUTO_DOWNLOAD_IMAGES="16";
	
	public static String AUTO_DELETE_NOTIFICATION = "17";
	
	public static int SHORT_MESSAGE_LENGTH = 28;

	/**
	 * Profile field keys start at "101", update and token keys at "301", and the host key is
	 * "500", apart from the lower setting codes.
	 */
	public static String PROFILE_FIRST_NAME = "101";
	public static String PROFILE_STATUS = "102";
	public static String PROFILE_BIRTHDAY = "103";
	public static String PROFILE_TITLE = "104";
	public static String MOBILE_NO_KEY = "MOBILE_NO";
	public static String IMS_NO_KEY = "IMS_ON";
	public static String PROFILE_EMAIL_ID = "105";
	public static String PROFILE_PIC = "106";
	
	public static String PROFILE_ZIP="107";
	public static String PROFILE_CITY="108";
	public static String COUNTRY_CODE_KEY="COUNTRY_CODE";

	public static String KEY = "109";
	public static String THEME_KEY="THEME_KEY";
	public static String PROFILE_WEBSITE = "110";
	
	public static String IMS_GROUP="IMS Group";
	
	public static String WINDOW_POSITION="WINDOW_POSITION";
	
	public static String IS_UPDATE_AVAILABLE = "301";
	public static String UPDATE_SIZE = "302";
	
	public static String INSTANCE_ID = "303";
	public static String INSTANCE_TOKEN = "304";
	public static String ACTIVE_TOKEN = "305";
	public static String EXPIRE_DATE = "306";
	
	public static String HOST_NAME = "500";
}
