/*
 * Handles incoming push messages by reading the "message" data entry. A value starting with "D_"
 * is passed to MessagingUtil.readDeliveryReport along with a new DatabaseHelper. The exact value
 * "REFRESH" runs Util.syncAll. Any other value, or a missing entry, is ignored.
 */
package com.tortavia.ims.service;

import android.util.Log;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.MessagingUtil;
import com.tortavia.ims.util.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class IMSFcmListenerService extends FirebaseMessagingService 
{

    private static final String TAG = "IMSFcmListenerService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
        Map data = remoteMessage.getData();
        String message = null;
        
        if(data.get("message")!=null){
        	 message = (String)data.get("message");
        }
        
    	if(Util.DEBUG)
			Log.d("MESSAGE RECEIVE", data.toString() +" " +message);
    	
    	remoteMessage.getMessageType();
    	// Both branches check for null because a message without a "message" entry leaves the
    	// variable null.
    	if(message!=null && message.startsWith("D_"))
    	{
    		DatabaseHelper databaseHelper=new DatabaseHelper(getApplicationContext());
        	MessagingUtil.readDeliveryReport(message,databaseHelper);
    	}
    	else if(message!=null && message.equals("REFRESH"))
    		Util.syncAll(getApplicationContext());
	}
}
