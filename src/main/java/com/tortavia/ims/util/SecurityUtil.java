/*
 * Converts message text to and from Base64 of its UTF-8 bytes, returning the input unchanged
 * whenever conversion fails.
 */
package com.tortavia.ims.util;

import android.util.Base64;

public class SecurityUtil {

	public static String encrypt(String str, String key) {
		String toReturn = null;
		try {
			byte[] data = str.getBytes("UTF-8");
			// Base64.DEFAULT breaks long output into lines and ends it with a newline.
			toReturn = Base64.encodeToString(data, Base64.DEFAULT);
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(toReturn == null) {
			return str;
		}
		return toReturn;
	}
	
	public static String decrypt(String str, String key) {
		String toReturn = null;
		try {
			byte[] data = Base64.decode(str, Base64.DEFAULT);
			toReturn = new String(data, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(toReturn == null) {
			return str;
		}
		return toReturn;
	}
	
}
