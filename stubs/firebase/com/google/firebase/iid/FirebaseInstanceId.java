/*
 * Stand-in for Google's Firebase instance-id service, which no registry here serves. The instance
 * id and its push token are generated once per install and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

	private final SharedPreferences preferences;

	private FirebaseInstanceId(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext()
				.getSharedPreferences("com.google.firebase.iid", 0));
	}

	private synchronized String get(String key) {
		String value = preferences.getString(key, null);
		if (value == null) {
			value = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, value).commit();
		}
		return value;
	}

	public String getId() {
		return get("id");
	}

	public String getToken() {
		return getId() + ":" + get("token");
	}
}
