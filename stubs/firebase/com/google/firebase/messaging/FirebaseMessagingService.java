/*
 * Stand-in for Firebase's push receiver service: an intent started on it is handed to
 * onMessageReceived as a RemoteMessage, its "from" extra the sender and its other string extras
 * the data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null) {
			Map<String, String> data = new HashMap<String, String>();
			for (String key : extras.keySet()) {
				if (!"from".equals(key) && extras.get(key) instanceof String) {
					data.put(key, extras.getString(key));
				}
			}
			onMessageReceived(new RemoteMessage(extras.getString("from"), data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
