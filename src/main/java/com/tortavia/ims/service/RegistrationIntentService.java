package com.tortavia.ims.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Reads the current instance token and id into Util's static fields, provided a FirebaseApp is
 * initialised. When the intent carries SYNC_INSTANCES="SYNC_INSTANCE", it compares both values
 * with those stored through DatabaseHelper. If they differ, it sends them with
 * Util.updateInstance. The new values are saved only when the server replies "IHUS". Otherwise the
 * stored values stay as they were, so the next request sends them again. Every exception is
 * logged, including in non-debug builds.
 */
public class RegistrationIntentService extends IntentService 
{
	private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        try
        {
        	if(Util.DEBUG)
        		Log.d(TAG, "Token Setting token");
        	
            // With no initialised FirebaseApp the whole step is skipped, and the Util fields keep
            // their previous values.
            if(!FirebaseApp.getApps(getApplicationContext()).isEmpty()) 
            {
            	 Util.InstanceToken = FirebaseInstanceId.getInstance().getToken();
            	 Util.InstanceID=FirebaseInstanceId.getInstance().getId();
                 if(Util.DEBUG)
             		Log.d(TAG, "Token "+ FirebaseInstanceId.getInstance().getToken() +" id "+ FirebaseInstanceId.getInstance().getId());
                 
                 String requestInstance = intent.getStringExtra("SYNC_INSTANCES");
                 // Constant string first, so a missing extra is just treated as a non-match.
                 if("SYNC_INSTANCE".equals(requestInstance))
                 {
                 	 DatabaseHelper databaseHelper=new DatabaseHelper(getApplicationContext());
                 	 String InstanceToken=databaseHelper.getPropertyValue(Constant.INSTANCE_TOKEN);
                 	 String InstanceID=databaseHelper.getPropertyValue(Constant.INSTANCE_ID);
                 	 // Only push to the server when the stored id or token differs
                 	 if(!Util.InstanceToken.equals(InstanceToken) || !Util.InstanceID.equals(InstanceID))
                 	 {
                         	 // If a stored value is absent and the lookup returns null, equals
                         	 // returns false, so a first run also sends the token.
                         	 String resp = Util.updateInstance(Util.InstanceID,Util.InstanceToken);
                         	 // Storing both values only on this reply means a failed call leaves
                         	 // the differing values in place, so the upload is retried next time.
                         	 if("IHUS".equals(resp))
                         	 {
                         		 databaseHelper.updatedPropertyValue(Constant.INSTANCE_ID, Util.InstanceID);
                         		 databaseHelper.updatedPropertyValue(Constant.INSTANCE_TOKEN, Util.InstanceToken);
                         		 if(Util.DEBUG)
                         			 Log.d(TAG, "Updated");
                         	 }
                 	 }
                 	 if(Util.DEBUG)
                		 Log.d(TAG, "Updated not required");
                 }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
       
    }
}
