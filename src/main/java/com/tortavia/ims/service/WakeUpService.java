/*
 * An IntentService whose handler ignores every intent it receives, so starting it does no work.
 */
package com.tortavia.ims.service;

import android.app.IntentService;
import android.content.Intent;

public class WakeUpService extends IntentService {

	public WakeUpService() {
		super("WakeUpService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
	}
}
