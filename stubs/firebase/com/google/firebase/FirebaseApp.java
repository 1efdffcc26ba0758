/*
 * Stand-in for Google's Firebase app registry, which no registry here serves. It keeps the apps
 * initialised in this process; FirebaseInitProvider initialises the default one at start-up.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

	private static final List<FirebaseApp> APPS = new ArrayList<FirebaseApp>();

	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context;
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (APPS.isEmpty()) {
			APPS.add(new FirebaseApp(context.getApplicationContext() == null ? context : context.getApplicationContext()));
		}
		return APPS.get(0);
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		return new ArrayList<FirebaseApp>(APPS);
	}

	public static synchronized FirebaseApp getInstance() {
		if (APPS.isEmpty()) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		}
		return APPS.get(0);
	}

	public Context getApplicationContext() {
		return context;
	}
}
