/*
 * Fetches the current instance token whenever it refreshes and hands the upload to
 * RegistrationIntentService. The SYNC_INSTANCE extra tells that service to compare the token
 * against stored values and push it to the server. Any exception during this is swallowed
 * silently.
 */
package com.tortavia.ims.service;

import android.content.Intent;
import android.util.Log;

import com.tortavia.ims.util.Util;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class IMSInstanceIDListenerService extends FirebaseInstanceIdService 
{

    private static final String TAG = "InstanceIDLS";

    
    /**
     * The constructor runs the same refresh path, so every instantiation triggers it once.
     */
    public IMSInstanceIDListenerService(){
    	onTokenRefresh();
    }
    
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        try
        {
        	String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        	if(Util.DEBUG)
        		Log.d(TAG, "Refreshed token: " + refreshedToken);
            
            // Send the Instance ID token to the app server.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("SYNC_INSTANCES", "SYNC_INSTANCE");
            startService(intent);
        }
        catch(Exception e)
        {
        	
        }
    }
    
}
