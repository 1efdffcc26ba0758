/*
 * Starts the periodic sync and wake-up alarms whenever this receiver gets a broadcast. It
 * delegates the work to SyncRequestReceiver.startService.
 */
package com.tortavia.ims.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// A new instance is created only to reach startService. The static isRunning flag in that
		// class prevents duplicate scheduling within the process.
		SyncRequestReceiver syncRequestReceiver = new SyncRequestReceiver();
		syncRequestReceiver.startService(context);
	}
}
