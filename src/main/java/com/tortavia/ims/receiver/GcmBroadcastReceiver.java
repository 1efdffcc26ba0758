/*
 * Accepts broadcasts and ignores them; onReceive has an empty body.
 */
package com.tortavia.ims.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
