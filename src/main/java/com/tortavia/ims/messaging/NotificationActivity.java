package com.tortavia.ims.messaging;

/**
 * A service conversation (#IMS, #INFO, #NEWS, #ALERT, #BIRTHDAY): its messages, read-only, titled by
 * the service's name.
 */
public class NotificationActivity extends MessageActivity {

	@Override
	protected boolean isNotification() {
		return true;
	}
}
