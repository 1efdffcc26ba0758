/*
 * Works as the launch screen and decides where the user goes next. It writes the app version on
 * first run or runs InitializationUtil.onUpgrade when the stored version is lower. It also stores
 * a default host and builds the ConnectionUtil URLs. A LoadData task then waits WAIT_TIME
 * milliseconds, after which the screen either shows the Get Started button for an unregistered
 * user or loads the saved credentials into Util and opens HomeTabActivity.
 */
package com.tortavia.ims.tabactivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.account.AccountsUpdateListener;
import com.tortavia.ims.account.RegistrationActivity;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.InitializationUtil;
import com.tortavia.ims.util.Util;

public class WelcomeActivity extends Activity{

	DatabaseHelper databaseHelper;
	Button getStarted;
	Context  context;
	/**
	 * Delay in milliseconds before LoadData finishes: 1000 by default, or 0 when a mobile number
	 * is already stored.
	 */
	int WAIT_TIME = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		context = getApplicationContext();
		databaseHelper=new DatabaseHelper(getApplicationContext());
		getStarted = (Button) findViewById(R.id.getStarted);
		String version=databaseHelper.getPropertyValue(Constant.VERSION_KEY);
        Util.setupWelcomeStatusBar(this);
		try{
			// The mode is forced to "true" here; HomeTabActivity later replaces it with the stored
			// secure-connection setting.
			ConnectionUtil.setConnectionMode("true");
			if(version==null)
			{
				PropertyConfig versionConfig=new PropertyConfig();
				versionConfig.setKey(Constant.VERSION_KEY);
				versionConfig.setValue(Util.VERSION_CODE);
				databaseHelper.createPropertyConfig(versionConfig);
				version=Util.VERSION_CODE;
			}else if(Integer.valueOf(version)<Integer.valueOf(Util.VERSION_CODE))
			{
				InitializationUtil.onUpgrade(databaseHelper,Integer.valueOf(version),Integer.valueOf(Util.VERSION_CODE));
				
				databaseHelper.updatedPropertyValue(Constant.VERSION_KEY,Util.VERSION_CODE);
			}
			String host=databaseHelper.getPropertyValue(Constant.HOST_NAME);
			if(host==null)
			{
				PropertyConfig hostConfig=new PropertyConfig();
				hostConfig.setKey(Constant.HOST_NAME);
				hostConfig.setValue(ConnectionUtil.HOST);
				databaseHelper.createPropertyConfig(hostConfig);
				host=ConnectionUtil.HOST;
			}

			// With a stored host h, hostUrl becomes "h/" and hostURL becomes connectionMode
			// followed by "h/".
			ConnectionUtil.hostUrl=host+"/";
			ConnectionUtil.hostURL=ConnectionUtil.connectionMode+ConnectionUtil.hostUrl;
			getStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Opens registration and finishes this screen so Back does not return to it.
					Util.IS_ACCOUNT_REGISTRATION=false;
					Intent registerIntent=new Intent(WelcomeActivity.this,RegistrationActivity.class);
					registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(registerIntent);
					finish();
				}
			});
			 
			String mobileNo=databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
			 databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
			 // create the folder structure
			 Util.checkFolderStructure(Environment.getExternalStorageDirectory().getPath());
			 
			 if(mobileNo!=null)
			 {
				 // A stored mobile number means the user already registered, so the delay is
				 // skipped.
				 WAIT_TIME=0;
			 }
			 new LoadData().execute(); 
		}catch(Exception e)
		{
			if (Util.DEBUG) {
				
				Toast.makeText(getApplicationContext(),
						Util.getErrorStr(e), Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Error occur",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public class LoadData extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params) {
 
			try {
				// The sleep runs on the AsyncTask's background thread, so the button and the
				// screen stay responsive while it waits.
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
		        public void run() {
		        	try
		        	{
		        		 // The properties are read again here rather than reusing the values from
		        		 // onCreate.
		        		 String mobileNo=databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
						 String countryCode=databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY); 
						 if(mobileNo==null)
						 {
							getStarted.setVisibility(View.VISIBLE);
						 }
						 else
						 {
							 Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
							 
							 Util.myPhoneNo=mobileNo;
							 Util.myCountryCode=countryCode;
							 Util.imsPassword=databaseHelper.getPropertyValue(Constant.KEY);
							 // If no account of that type exists, the password becomes an empty
							 // string. In every case the value is then stored under Constant.KEY,
							 // so later starts read it from the property store.
							 if(Util.imsPassword==null||"".equals(Util.imsPassword))
							 {
								 // The password is the one that the account was added with at registration.
								 Account[] imsAccounts=AccountManager.get(context).getAccountsByType(Util.IMS_ACCOUNT_TYPE);
								 Util.imsPassword=imsAccounts.length>0?AccountManager.get(context).getPassword(imsAccounts[0]):"";
							 PropertyConfig propertyConfig=new PropertyConfig();
							 propertyConfig.setKey(Constant.KEY);
							 propertyConfig.setValue(Util.imsPassword);
							 databaseHelper.createPropertyConfig(propertyConfig);
							 }
							 Intent loginIntent=new Intent(WelcomeActivity.this,HomeTabActivity.class);
							 loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							 startActivity(loginIntent);
							 // Finishing this screen takes it off the back stack, so Back from the
							 // home screen does not return to it.
							 WelcomeActivity.this.finish();
							 
							 AccountManager mAccountMgr = AccountManager.get(context);

						      // A null handler delivers account-change callbacks on the main
						      // thread. Passing false means the listener is not called right away
						      // with the current accounts.
						      mAccountMgr.addOnAccountsUpdatedListener(new AccountsUpdateListener(context), null, false);
							 
						 }
		        	}catch(Exception e)
		        	{
		        		if (Util.DEBUG) {
		    				
		    				Toast.makeText(getApplicationContext(),
		    						Util.getErrorStr(e), Toast.LENGTH_LONG)
		    						.show();
		    			} else {
		    				Toast.makeText(getApplicationContext(),
		    						"Error occur",
		    						Toast.LENGTH_LONG).show();
		    			}
		    		}
	        
		        }});
		}
	}

	@Override
    public void onBackPressed()
	{
         super.onBackPressed();
         finish();
              
    }
}
