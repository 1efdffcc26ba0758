/*
 * Shows and edits the app's notification, connection, image-download and sharing settings, which
 * are stored as string "true"/"false" values in the local property table. onCreate reads each
 * value, writes a default row for any value that is missing, reflects the values in switches and
 * starts an automatic sync. The "Ok" menu item saves the local-only switches at once, but the five
 * sharing switches are saved only after the UpdatePrivacy task gets a matching server response.
 * Tapping the text rows opens About or FAQ, wipes local data, deactivates the profile through
 * DeactivateProfile, or starts the contact and picture restore services. The shared progressBar
 * field holds whichever spinner dialog was shown last, and each background task dismisses it when
 * it finishes.
 */
package com.tortavia.ims.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.SyncPicService;
import com.tortavia.ims.service.SyncService;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.tabactivity.WelcomeActivity;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class SettingsActivity extends Activity implements View.OnClickListener{
    /**
     * Created in onCreate and used by every click handler and background task.
     */
    private DatabaseHelper databaseHelper;  
	private Switch showNotification;
	private Switch sound;
	private Switch autoDeleteNotification;
	private Switch secureConnection;
	private Switch shareWithFamily;
	private Switch shareWithRelative;
	private Switch shareWithFriend;
	private Switch shareWithOffice;
	private Switch shareWithNeighbour;
	private Switch autoDownloadImages;
	TextView about;
	TextView update;
	TextView cleanRestore;
	TextView deactivate;
	TextView restorePersonalContact;
	TextView restoreContactPic;
	TextView faq;
	/**
	 * contactList and contactCount are shared between the picture-restore click and
	 * LoadProfilePic, which walks the list one contact at a time using contactCount as the next
	 * index.
	 */
	List<CallerDetails> contactList;
	int contactCount = 0;
	/**
	 * These five fields keep the sharing values exactly as read in onCreate, and may be null if no
	 * row existed. The Ok handler compares the switches against them to decide whether the server
	 * must be told about a change.
	 */
	String shareFamily;
	String shareRelative;
	String shareFriend;
	String shareOffice;
	String shareNeighbour;
	/**
	 * Each spinner replaces this reference, so a task's dismiss call closes the most recently
	 * shown dialog.
	 */
	private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
		setContentView(R.layout.activity_settings);
		
        databaseHelper = new DatabaseHelper(getApplicationContext());

		showNotification = (Switch)findViewById(R.id.showNotification);	
		sound = (Switch)findViewById(R.id.sound);
		autoDeleteNotification = (Switch)findViewById(R.id.autoDeleteNotificaton);
		secureConnection = (Switch)findViewById(R.id.secureConnection);
		shareWithFamily = (Switch)findViewById(R.id.shareWithFamily);
		shareWithRelative = (Switch)findViewById(R.id.shareWithRelative);
		shareWithFriend = (Switch)findViewById(R.id.shareWithFriend);
		shareWithOffice = (Switch)findViewById(R.id.shareWithOffice);
		shareWithNeighbour = (Switch)findViewById(R.id.shareWithNeighbour);
		autoDownloadImages = (Switch)findViewById(R.id.images);
		faq = (TextView)findViewById(R.id.FAQ);
		faq.setOnClickListener(this);
		about = (TextView)findViewById(R.id.about);	
		about.setOnClickListener(this);
		cleanRestore = (TextView)findViewById(R.id.cleanRestore);	
		cleanRestore.setOnClickListener(this);
		deactivate = (TextView)findViewById(R.id.deactivate);	
		deactivate.setOnClickListener(this);
		restorePersonalContact = (TextView)findViewById(R.id.restorePersonalContact);	
		restorePersonalContact.setOnClickListener(this);
		restoreContactPic = (TextView)findViewById(R.id.restoreContactPic);	
		restoreContactPic.setOnClickListener(this);
		update = (TextView)findViewById(R.id.update);
		update.setOnClickListener(this);
		// Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
		// shows as an unchecked switch.
		shareFamily = databaseHelper.getPropertyValue(Constant.SHARED_WITH_FAMILY);
		shareRelative = databaseHelper.getPropertyValue(Constant.SHARED_WITH_RELATIVE);
		shareFriend = databaseHelper.getPropertyValue(Constant.SHARED_WITH_FRIEND);
		shareOffice = databaseHelper.getPropertyValue(Constant.SHARED_WITH_OFFICE);
		shareNeighbour = databaseHelper.getPropertyValue(Constant.SHARED_WITH_NAIGHBOUR);
		String showNotificationValue = databaseHelper.getPropertyValue(Constant.SHOW_NOTIFICATION);
		String soundValue = databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
		String autoDeleteNotificationValue = databaseHelper.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);
		String secureConnectionValue = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
		String autoDownloadImagesValue = databaseHelper.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES);
		// Every setting follows the same pattern: use the stored value if present, otherwise
		// insert a default row and check the switch to match. Defaults are "true" for the five
		// sharing switches, notifications, sound and auto-delete, and "false" for secure
		// connection and image auto-download.
		if(shareFamily!=null){
			shareWithFamily.setChecked(Boolean.valueOf(shareFamily));
		}else{
			// The shareFamily field stays null here even though "true" is now stored. As a result,
			// the first Ok press after this sees a difference and runs UpdatePrivacy.
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHARED_WITH_FAMILY);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			shareWithFamily.setChecked(true);
		}
		if(shareRelative!=null){
			shareWithRelative.setChecked(Boolean.valueOf(shareRelative));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHARED_WITH_RELATIVE);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			shareWithRelative.setChecked(true);
		}
		if(shareFriend!=null){
			shareWithFriend.setChecked(Boolean.valueOf(shareFriend));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHARED_WITH_FRIEND);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			shareWithFriend.setChecked(true);
		}
		if(shareOffice!=null){
			shareWithOffice.setChecked(Boolean.valueOf(shareOffice));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHARED_WITH_OFFICE);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			shareWithOffice.setChecked(true);
		}
		if(shareNeighbour!=null){
			shareWithNeighbour.setChecked(Boolean.valueOf(shareNeighbour));
		}else{
			shareWithNeighbour.setChecked(true);
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHARED_WITH_NAIGHBOUR);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		
		if(showNotificationValue!=null){
			showNotification.setChecked(Boolean.valueOf(showNotificationValue));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.SHOW_NOTIFICATION);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			showNotification.setChecked(true);
		}
		
		if(soundValue!=null){
			sound.setChecked(Boolean.valueOf(soundValue));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.PLAY_SOUND);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			sound.setChecked(true);
		}
		
		if(autoDeleteNotificationValue!=null){
			autoDeleteNotification.setChecked(Boolean.valueOf(autoDeleteNotificationValue));			
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.AUTO_DELETE_NOTIFICATION);
			propertyConfig.setValue("true");
			databaseHelper.createPropertyConfig(propertyConfig);
			autoDeleteNotification.setChecked(true);
		}		

		if(secureConnectionValue!=null){
			secureConnection.setChecked(Boolean.valueOf(secureConnectionValue));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.USE_SECURE_CONNECTION);
			propertyConfig.setValue("false");
			databaseHelper.createPropertyConfig(propertyConfig);
			secureConnection.setChecked(false);
		}	
		
		if(autoDownloadImagesValue!=null){
			autoDownloadImages.setChecked(Boolean.valueOf(autoDownloadImagesValue));
		}else{
			PropertyConfig propertyConfig = new PropertyConfig();
			propertyConfig.setKey(Constant.AUTO_DOWNLOAD_IMAGES);
			propertyConfig.setValue("false");
			databaseHelper.createPropertyConfig(propertyConfig);
			autoDownloadImages.setChecked(false);
		}	
        setupActionBar();
        // Starts an automatic data sync each time the screen is created, separately from the
        // buttons on this screen.
        Intent msgIntent = new Intent(getApplicationContext(), SyncService.class);
        msgIntent.putExtra("myRequest", "AUTO_SYNC_DATA");
        msgIntent.putExtra("SYNC_INSTANCES", "SYNC_INSTANCE");
        getApplicationContext().startService(msgIntent);
	}
    @Override
    protected void onResume() {
        super.onResume();
        // The shared flag is true only while this screen is in the foreground. onPause clears it
        // again.
        Util.IS_ACTIVE = true;
    }
	@Override
	public void onPause()
	{
	    super.onPause();
	    Util.IS_ACTIVE = false;
	}
	private void setupActionBar() {
		Util.setupActionBar(this, getApplicationContext());
	}
	@Override
	public void onClick(View view) {
		// These checks compare view identity with the fields set in onCreate, so each listener
		// registered there must have a matching branch here.
		if(view == about){
			Intent intent = new Intent(this, AboutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		}
		if(view == update){
			try{
		        // The dialog is built from the root view's context. If building or showing it
		        // throws, a toast with the same text is shown instead.
		        progressBar = new ProgressDialog(findViewById(R.id.update).getRootView().getContext());
		        progressBar.setCancelable(false);
		        progressBar.setMessage("Downloading ...");
		        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressBar.setProgress(10);
		        progressBar.setMax(100);
		        progressBar.show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Downloading ...", Toast.LENGTH_LONG).show();
			}
	        
		}
		if(view == cleanRestore){
			try{
				new AlertDialog.Builder(this)
		        .setTitle("Clean and restore")
		        .setMessage("Are you sure to clean and restore ?")
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		 				// Clean and restore deletes the local database and blanks the in-memory
		 				// credentials in Util. It then opens the welcome screen as a fresh task
		 				// and finishes this activity, so no screen still holding old data stays on
		 				// the back stack.
		 				databaseHelper.removeDb(getApplicationContext());
		 				Util.myPhoneNo="";
		 				Util.myCountryCode="";
		 				Util.imsPassword="";
		 				Util.setIMSNo("");
		 				Intent intent = new Intent(SettingsActivity.this, WelcomeActivity.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				        startActivity(intent);
				        finish();              
		            }})
		        .setNegativeButton(android.R.string.no, null).show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
			}
		}
		if(view == deactivate){
			try{
				new AlertDialog.Builder(this)
		        .setTitle("Deactivate Profile")
		        .setMessage("Are you sure to Deactivate Profile ?")
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		    	        // Shows the spinner before the request starts. DeactivateProfile dismisses
		    	        // it in onPostExecute whatever the response is.
		    	        progressBar = new ProgressDialog( findViewById(R.id.deactivate).getRootView().getContext());
		    	        progressBar.setCancelable(false);
		    	        progressBar.setMessage("Deactivating ...");
		    	        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	        progressBar.setProgress(10);
		    	        progressBar.setMax(100);
		    	        progressBar.show();
		 				new DeactivateProfile().execute();
		            }})
		        .setNegativeButton(android.R.string.no, null).show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Deactivating ...", Toast.LENGTH_LONG).show();
			}

		}
		if(view == restoreContactPic){
			// Sets every contact's country field to "1" and saves it, then asks SyncPicService to
			// pull profile pictures. Resetting contactCount makes any later LoadProfilePic chain
			// start from the first contact.
			contactList = databaseHelper.getContactsList();
			contactCount = 0;
			for(CallerDetails c:contactList){
				c.setCallerCountry("1");
				databaseHelper.updatedCaller(c);
			}
			Intent msgIntent = new Intent(this, SyncPicService.class);
			msgIntent.putExtra("myRequest", "PULL_PROFILE_PIC");
			startService(msgIntent);
			
		}
		if(view == restorePersonalContact ){
		      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		      alertDialog.setTitle("Restore personal contact");
		      alertDialog.setMessage("After restore your contacts your existing contacts will be removed.");
		      alertDialog.setIcon(R.drawable.person2);

		      alertDialog.setButton("Restore", new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int which) {
		        	  // Sets the force flag before the service starts, so the sync service can
		        	  // read it when handling PULL_PERSONAL_DATA. DONT_SYNC_INSTANCE is passed
		        	  // where onCreate passes SYNC_INSTANCE.
		        	  Util.IS_FORCE = true;
		              Intent msgIntent = new Intent(SettingsActivity.this, SyncService.class);
		              msgIntent.putExtra("myRequest", "PULL_PERSONAL_DATA");
		              msgIntent.putExtra("SYNC_INSTANCES", "DONT_SYNC_INSTANCE");
		              startService(msgIntent);
		    	  }
		      });
		      alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {	              
		          }
		      });
		      alertDialog.setCancelable(true);
		    	  alertDialog.show();
		} else if( view == faq ) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("FAQ");

			WebView wv = new WebView(SettingsActivity.this);
			
			// The page loads into a WebView that is embedded in the dialog rather than in a
			// separate browser.
			wv.loadUrl("http://support.example/faq.php");

			wv.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // Returning true after loading the URL here keeps followed links inside the
			        // dialog's WebView instead of handing them to another app.
			        view.loadUrl(url);

			        return true;
			    }
			});

			alert.setView(wv);
			alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.dismiss();
			    }
			});
			alert.show();

		}
	}
	@Override
    public void onBackPressed() {
		// Back goes to the home tab through returnBack rather than popping the stack, which also
		// drops any unsaved switch changes.
		returnBack();		
    }
	private void returnBack(){
		// CLEAR_TOP reuses an existing HomeTabActivity and removes the screens above it, and
		// finish removes this one.
		Intent intent = new Intent(this, HomeTabActivity.class);		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();	
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  
		// Both actions are added as submenus so that they appear as icon buttons in the action
		// bar. onOptionsItemSelected tells them apart only by their titles, so these strings must
		// match the checks there.
		SubMenu cancelMenu = menu.addSubMenu("Cancel");
		MenuItem cancelItem = cancelMenu.getItem();
		cancelItem.setIcon(R.drawable.close);
		cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		SubMenu okMenu = menu.addSubMenu("Ok");
		MenuItem okItem = okMenu.getItem();
		okItem.setIcon(R.drawable.right);
    	okItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        // The home item returns to the home tab. There is no break or return, so execution then
        // continues to the title checks below.
        case android.R.id.home:
        	returnBack();
        }
        if(item.getTitle().equals("Ok")){
			// The local-only settings are saved right away, and the connection mode in
			// ConnectionUtil is updated to match the secure-connection switch.
			databaseHelper.updatedPropertyValue(Constant.SHOW_NOTIFICATION, String.valueOf(showNotification.isChecked()));
			databaseHelper.updatedPropertyValue(Constant.PLAY_SOUND, String.valueOf(sound.isChecked()));
			databaseHelper.updatedPropertyValue(Constant.AUTO_DELETE_NOTIFICATION, String.valueOf(autoDeleteNotification.isChecked()));
			databaseHelper.updatedPropertyValue(Constant.USE_SECURE_CONNECTION, String.valueOf(secureConnection.isChecked()));
			databaseHelper.updatedPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES, String.valueOf(autoDownloadImages.isChecked()));
			ConnectionUtil.setConnectionMode(String.valueOf(secureConnection.isChecked()));
			// For example, if shareFamily was loaded as "true" and the switch is still checked,
			// "true".equals("true") holds. Only when all five match does the screen close without
			// a server call. A null loaded value never matches, so it always takes the update
			// path.
			if(   String.valueOf(shareWithFamily.isChecked()).equals(shareFamily) &&
					String.valueOf(shareWithRelative.isChecked()).equals(shareRelative) &&
					String.valueOf(shareWithFriend.isChecked()).equals(shareFriend) &&
					String.valueOf(shareWithOffice.isChecked()).equals(shareOffice) &&
					String.valueOf(shareWithNeighbour.isChecked()).equals(shareNeighbour) 	
					){
				returnBack();
			}else{
				try{
			        progressBar = new ProgressDialog(findViewById(R.id.update).getRootView().getContext());
			        progressBar.setCancelable(false);
			        progressBar.setMessage("Updating privacy ...");
			        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        progressBar.setProgress(10);
			        progressBar.setMax(100);
			        progressBar.show();
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), "Updating privacy ...", Toast.LENGTH_LONG).show();
				}
				// The sharing values are not written here. UpdatePrivacy saves them only if the
				// server call succeeds, so a failed call leaves the old values stored.
				new UpdatePrivacy().execute();
			}			
		}else if(item.getTitle().equals("Cancel")){
			returnBack();
		}
        return true;
    }
	
	
	/**
	 * Downloads one contact's profile picture, saves a resized copy, and then starts a new task
	 * for the next contact, so contacts are handled one after another.
	 */
	public class LoadProfilePic extends AsyncTask<String, Integer, String> {
		/**
		 * Set in doInBackground so that onPostExecute knows which contact the downloaded picture
		 * belongs to.
		 */
		String phoneNo = "";
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute already runs on the UI thread, so this runnable runs right away. Any
			// exception from dismissing a dialog that is no longer attached is swallowed.
			runOnUiThread(new Runnable() {
	        	public void run() {
	                try {

	        	        if (progressBar != null) {
	        	        	progressBar.dismiss();
		        	    }
					} catch (Exception e) {

					}
	            }
			});
			// The server's known failure strings and empty or null results skip the decode step.
			// The chain still moves on to the next contact.
			if(result!=null&&(!result.equals("Unable to get"))&&(!result.equals("Unable to connect"))
					&&(!result.equals(""))&&(!result.equals("Unable to get (Error)"))){
				try{
					// The string is decoded as URL-safe Base64 and then scaled to 100x100 pixels.
					// It is re-encoded as URL-safe Base64 PNG before being stored in the contact's
					// picture field.
					byte[] decodedString = Base64.decode(result.getBytes(),Base64.URL_SAFE);
					if(decodedString!=null){
					    Bitmap thePic = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						thePic = Bitmap.createScaledBitmap(thePic, 100, 100, false);
						// The contact is looked up by the phone number saved in doInBackground.
						// Any exception in decoding or saving is swallowed so that the chain is
						// not broken.
						CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(phoneNo);
						if(thePic!=null){
							ByteArrayOutputStream baos = new ByteArrayOutputStream();  
							thePic.compress(Bitmap.CompressFormat.PNG, 100, baos);
							String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE);
							callerDetails.setCallerPic(encodedImage);
						}
						if(callerDetails!=null){
							databaseHelper.updatedCallerPic(callerDetails);
						}
					}else{
						Toast.makeText(getApplicationContext(), "Unable to update.", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					
				}
			}
			// contactCount is the index of the next contact to load. For example, with 3 contacts,
			// indices 0, 1 and 2 each start a task and move the counter on. At 3 the condition 3
			// <= 2 fails and the completion toast is shown.
			if(contactCount <= (contactList.size()-1)){
				final CallerDetails callerDetails = contactList.get(contactCount++); 
				try{
			        progressBar = new ProgressDialog( findViewById(R.id.update).getRootView().getContext());
			        progressBar.setCancelable(false);
			        progressBar.setMessage("Updating ..." + callerDetails.getCallerName());
			        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        progressBar.setProgress(10);
			        progressBar.setMax(100);
			        progressBar.show();
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), "Updating ...." + callerDetails.getCallerName(), Toast.LENGTH_LONG).show();
				}
				
				new LoadProfilePic().execute(callerDetails.getCallerPhoneNo());
			} else{
				Toast.makeText(getApplicationContext(), "All profile pictures has been updated successfully", Toast.LENGTH_LONG).show();
		    }
		}
	
		@Override
		protected String doInBackground(String... arg0) {
			phoneNo = arg0[0];
			// Runs off the UI thread. Whatever string Util.getProfilePic returns, including its
			// failure messages, is passed on unchanged to onPostExecute.
			String profilePicStr = Util.getProfilePic(arg0[0], true);
			return profilePicStr;
		}
	}
	public class DeactivateProfile extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			runOnUiThread(new Runnable() {
	        	public void run() {
	        		// The inner runnable also runs at once on the UI thread, so the spinner is
	        		// dismissed before the response is checked.
	        		runOnUiThread(new Runnable() {
	        			public void run() {
		        			try {
		            	        if (progressBar != null) {
		            	        	progressBar.dismiss();
		 	        	        }
		        			} catch (Exception e) {

		        			}
		        		}
	        		});
	        		// Only the exact reply "Deleted" wipes local data. Unlike clean and restore,
	        		// the welcome screen is started with CLEAR_TOP only.
	        		if("Deleted".equals(response)){
	        			databaseHelper.removeDb(getApplicationContext());
	        			Util.myPhoneNo="";
		 				Util.myCountryCode="";
		 				Util.imsPassword="";
		 				Util.setIMSNo("");
		 				Intent intent = new Intent(SettingsActivity.this, WelcomeActivity.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        finish();
	        		}else{
						Toast.makeText(getApplicationContext(), "Unable to deactivate the profile.", Toast.LENGTH_LONG).show();
	        		}						 				
		 			
				}
			});
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Sends the stored mobile number and country code together with the subscriber ID and
			// device ID from TelephonyManager. The server's reply string becomes the response
			// handled in onPostExecute.
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String response = Util.deactivateMobileNo(databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY), databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY),
							telephonyManager.getSubscriberId(),telephonyManager.getDeviceId());
			return response;
		}
	}
	public class UpdatePrivacy extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			runOnUiThread(new Runnable() {
	        	public void run() {
	        		runOnUiThread(new Runnable() {
	        			public void run() {
		        			try {
		            	        if (progressBar != null) {
		            	        	progressBar.dismiss();
		 	        	        }
		        			} catch (Exception e) {

		        			}
		        		}
	        		});
	        		// Only this exact reply causes the five sharing switches to be stored and the
	        		// screen to close. Any other reply leaves the stored values unchanged and
	        		// keeps the user on the screen.
	        		if("PUHS".equals(response)){
	        			databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_FAMILY, String.valueOf(shareWithFamily.isChecked()));
	        			databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_RELATIVE, String.valueOf(shareWithRelative.isChecked()));
	        			databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_FRIEND, String.valueOf(shareWithFriend.isChecked()));
	        			databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_OFFICE, String.valueOf(shareWithOffice.isChecked()));
	        			databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_NAIGHBOUR, String.valueOf(shareWithNeighbour.isChecked()));
		 				Toast.makeText(getApplicationContext(), "Privacy has been updated successfully.", Toast.LENGTH_LONG).show();
		 				returnBack();
	        		}else{
						Toast.makeText(getApplicationContext(), "Privacy has not been updated successfully.", Toast.LENGTH_LONG).show();
	        		}

		 			
				}
			});
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Sends the five sharing switches as "true"/"false" strings, in the order family,
			// relative, friend, office, neighbour.
			String response = Util.updatePrivacy(String.valueOf(shareWithFamily.isChecked()), String.valueOf(shareWithRelative.isChecked()),
					String.valueOf(shareWithFriend.isChecked()), String.valueOf(shareWithOffice.isChecked()),
					String.valueOf(shareWithNeighbour.isChecked()));
			return response;
		}
	}
}
