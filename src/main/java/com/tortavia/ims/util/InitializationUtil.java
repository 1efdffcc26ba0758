package com.tortavia.ims.util;

import com.tortavia.ims.dao.DatabaseHelper;

/**
 * Moves the app's stored data from one Util.VERSION_CODE to the next.
 */
public class InitializationUtil {

	/**
	 * No version so far changes the stored data, so nothing is moved.
	 */
	public static void onUpgrade(DatabaseHelper databaseHelper, int oldVersion, int newVersion) {
	}
}
