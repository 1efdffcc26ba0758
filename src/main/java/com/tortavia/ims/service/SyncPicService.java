/*
 * Runs the profile-picture pull in the background when the intent's "myRequest" extra is
 * "PULL_PROFILE_PIC" and a connection is available. Other request values, or no connection, do
 * nothing. As an IntentService, it handles intents one at a time on a worker thread. Any exception
 * is swallowed.
 */
package com.tortavia.ims.service;

import android.app.IntentService;
import android.content.Intent;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.ContactUtil;

public class SyncPicService extends IntentService{
	private DatabaseHelper databaseHelper;
	public static final String REQUEST_STRING="myRequest";
	public static final String REQUEST_INSTANCE="SYNC_INSTANCES";
	
	public SyncPicService() 
	{
		super("SyncPicService");
	}
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try 
		{
			if(ConnectionUtil.isConnected(this))
			{
				String requestString = intent.getStringExtra(REQUEST_STRING);
				// A new DatabaseHelper is created for each handled intent once connectivity is
				// confirmed, and is then passed to ContactUtil.
				databaseHelper = new DatabaseHelper(getApplicationContext());
				if("PULL_PROFILE_PIC".equals(requestString))
				{
					ContactUtil.pullProfilePic(getApplicationContext(), databaseHelper);
				}
			}
			
		} catch (Exception e) 
		{
			
		}
	}

}
