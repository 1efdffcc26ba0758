/*
 * Schedules two repeating wake-up alarms. One sends SyncService an auto-sync request and the other
 * starts WakeUpService. startService schedules both once per process, guarded by the static
 * isRunning flag, and sets Util's user-active and force flags before the first sync. The
 * AlarmManager is kept in the static alarm field, and onReceive does nothing.
 */
package com.tortavia.ims.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortavia.ims.service.SyncService;
import com.tortavia.ims.service.WakeUpService;
import com.tortavia.ims.util.Util;

import java.util.Calendar;

public class SyncRequestReceiver extends BroadcastReceiver
{
	public static final String PROCESS_RESPONSE = "com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE";
	public static boolean isRunning=false;
	public static AlarmManager alarm=null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		
	}

	public void startService(Context context)
	{
	    // isRunning is static, so a later call in the same process skips scheduling; it starts
	    // false again after the process restarts.
	    if(!isRunning)
	    {
	    	Util.IS_USER_ACTIVE = false;
			Util.IS_FORCE = true;
			
	    	// The calendar holds the current time, so both alarms fire right away and then repeat
	    	// every Util.DELAY and Util.WAKE_DELAY milliseconds.
	    	Calendar cal = Calendar.getInstance();
	    	
	    	Intent msgIntent = new Intent(context, SyncService.class);
	    	msgIntent.putExtra("myRequest", "AUTO_SYNC_DATA");
	    	msgIntent.putExtra("SYNC_INSTANCES", "SYNC_INSTANCE");
	    	// Both PendingIntents use request code 0, but they target different service classes,
	    	// so scheduling the second one does not replace the first.
	    	PendingIntent pintent = PendingIntent.getService(context, 0, msgIntent, 0);
			alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),Util.DELAY, pintent);
			isRunning = true;
			
			Intent wakeupIntent = new Intent(context, WakeUpService.class);
			PendingIntent wakeupPintent = PendingIntent.getService(context, 0, wakeupIntent, 0);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),Util.WAKE_DELAY, wakeupPintent);
			
	    }
	}
}
