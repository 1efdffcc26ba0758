/*
 * Edits the user's profile, backed by key/value entries in the local property store. onCreate
 * creates any missing profile keys with defaults, fills the form from the store, and decodes a
 * stored Base64 picture. Tapping the picture opens a gallery pick that asks for a square crop, and
 * the returned bitmap is held until Ok. On Ok, the form is compared with the stored values. If
 * anything differs, a dialog is shown and UpdateProfile calls Util.updateProfile off the UI
 * thread, and the store is written only when that call answers "UHS". Back, Cancel and the home
 * item return to HomeTabActivity.
 */
package com.tortavia.ims.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageProfileActivity extends Activity implements View.OnClickListener{

	EditText name = null;
	EditText status = null;
	TextView birthday = null;
	EditText title = null;
	TextView  phoneNo =  null;
	TextView imsNo = null;
	EditText emailId = null;
	EditText street = null;
	EditText zip = null;
	EditText city = null;
	TextView country = null;
	EditText website = null;
	ImageButton profilePic;
	private DatabaseHelper databaseHelper;
	/**
	 * Holds the cropped bitmap from the picker. It stays null until a crop with return data comes
	 * back, and only a non-null value makes Ok re-encode the picture.
	 */
	Bitmap thePic = null;
	List<String> countrylist = null;
	/**
	 * Holds the Base64 URL_SAFE picture to save. It starts equal to oldEncodedImage and differs
	 * from it only after Ok has encoded a new crop, which doInBackground uses to decide whether to
	 * send the picture.
	 */
	String encodedImage;
	String oldEncodedImage;
	/**
	 * Holds the name shown when the screen opened, which is the baseline the Ok handler compares
	 * the edited name against.
	 */
	String oldName;
	String profilePicStr = null;
	/**
	 * Request code that onActivityResult matches to recognise the crop result.
	 */
	int REQUEST_CROP_ICON = 2; 
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Created in the Ok branch and dismissed in onPostExecute. It stays null if building it threw.
	 */
	private ProgressDialog progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_profile);
		profilePic = (ImageButton)findViewById(R.id.profilePic);
		profilePic.setOnClickListener(this);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		name = (EditText)findViewById(R.id.firstName);
		status = (EditText)findViewById(R.id.status);
		birthday = (TextView)findViewById(R.id.birthday);
		title = (EditText)findViewById(R.id.title);
		phoneNo =  (TextView)findViewById(R.id.phoneNo);
		imsNo = (TextView)findViewById(R.id.imsNo);
		emailId = (EditText)findViewById(R.id.emailId);
		street = (EditText)findViewById(R.id.street);
		zip = (EditText)findViewById(R.id.zip);
		city = (EditText)findViewById(R.id.city);
		country = (TextView)findViewById(R.id.country);
		country.setEnabled(false);
		website = (EditText)findViewById(R.id.website);
		
		// Each missing key is created with a default before the form reads it, so later reads and
		// the Ok comparisons find a stored entry.
		if(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME)==null) {
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_FIRST_NAME);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_STATUS)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_STATUS);
			propertyConfig.setValue("Hi! my IMS no is "+databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_BIRTHDAY);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_TITLE)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_TITLE);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		name.setText(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME));
		status.setText(databaseHelper.getPropertyValue(Constant.PROFILE_STATUS));
		
		// A "1000-" year prefix is stripped so only the day and month are shown
		if(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY).startsWith("1000-"))
			birthday.setText(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY).substring(5));
		else
			birthday.setText(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY));
		
		title.setText(databaseHelper.getPropertyValue(Constant.PROFILE_TITLE));
		// Captured only after the stored name is put into the field, so an untouched name compares
		// equal on Ok.
		oldName = name.getText().toString();
		
		// Phone and IMS number are shown in TextViews only. They take no part in the comparison or
		// the save.
		phoneNo.setText(databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY));
		imsNo.setText(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_EMAIL_ID);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_ZIP)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_ZIP);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_CITY)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_CITY);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		emailId.setText(databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID));
		zip.setText(databaseHelper.getPropertyValue(Constant.PROFILE_ZIP));
		city.setText(databaseHelper.getPropertyValue(Constant.PROFILE_CITY));
		
		countrylist = new ArrayList<String>();
		HashMap<String,String> countryMap =  Util.getCountryList();
		// The stored country code is turned into a display name through the map from
		// Util.getCountryList. The field is disabled above, so it cannot be edited.
		String countryStr = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
		country.setText(countryMap.get(countryStr));
		
		if(databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE)==null) 
		{
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_WEBSITE);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
		}
		
		website.setText(databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE));
		
		
		// Both encodedImage and oldEncodedImage start as the stored string, so an unchanged
		// picture compares equal later. Any decode failure is swallowed, and the button keeps its
		// layout image.
		profilePicStr = databaseHelper.getPropertyValue(Constant.PROFILE_PIC);
		if(profilePicStr!=null && !profilePicStr.equals("")) {
			try {
			    encodedImage = profilePicStr;
			    oldEncodedImage = profilePicStr;
			    byte[] decodedString = Base64.decode(profilePicStr.getBytes(), Base64.URL_SAFE);
			    if(decodedString!=null) {
			    	Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				    profilePic.setImageBitmap(decodedByte);
				    profilePic.setScaleType(ImageView.ScaleType.FIT_XY);
			    }
			}catch(Exception ex) {
			}
		}else {
			// With no stored picture, an empty entry is created and both strings are set to "".
			// Saving without a crop then sends "NOCHANGE".
			PropertyConfig propertyConfig =  new PropertyConfig();
			propertyConfig.setKey(Constant.PROFILE_PIC);
			propertyConfig.setValue("");
			databaseHelper.createPropertyConfig(propertyConfig);
			encodedImage = "";
			oldEncodedImage = "";
		}
		
		// The same value is used for width and height, which makes the picture button square.
		int pxMargin = Util.getScreenWidthDP(getApplicationContext());
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(Math.round(pxMargin), Math.round(pxMargin));
		profilePic.setLayoutParams(parms);
		profilePic.setMinimumHeight(Math.round(pxMargin));
		profilePic.setMinimumWidth(Math.round(pxMargin));
		profilePic.requestLayout();
		
		// Background colour is picked from the name length, mapped into 1..10
		int len = 1;
		if(name.getText()!=null && name.getText().toString().length()!=0)
			len = name.getText().toString().length();
		// Lengths 1 to 10 keep their value, and an empty name counts as 1. For a name of 23
		// characters, (23-1)%10+1 = 3, so the index into Util.getColor() is 2.
		if(len>10)
			len = (len-1)%10+1;
		profilePic.setBackgroundColor(Color.parseColor(Util.getColor()[len-1]));
		setupActionBar();

	}
	
	/**
	 * Sets up the action bar.
	 */
	private void setupActionBar() {
		Util.setupActionBar(this, getApplicationContext());	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Util.IS_ACTIVE is a shared static flag. It is true while this screen is in the
		// foreground and cleared again in onPause.
		Util.IS_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE = false;
	  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    
	    // Only a crop result with RESULT_OK is handled. A cancelled pick leaves thePic and the
	    // shown picture as they were.
	    if (requestCode == REQUEST_CROP_ICON) {
	        if (resultCode == RESULT_OK) {
	            if (data != null && data.getExtras() != null) { 
	                   // With return-data set, the cropped bitmap comes back in the extras under
	                   // "data". It is only shown here and is stored once Ok is chosen. A picker
	                   // that returns only a URI leaves the picture as it was.
	                   thePic = data.getExtras().getParcelable("data"); 
	                   // This looks up the same view already held in profilePic.
	                   ImageView imageView = (ImageView)findViewById(R.id.profilePic);
	    			   imageView.setImageBitmap(thePic);
	            }
	        }
	    }
	}

	@Override
	public void onClick(View v) {
		if(v==profilePic) {
			// The width from Util.getOnlyScreenWidthDP becomes both outputX and outputY, so the
			// requested crop is width by width at a 1:1 aspect.
			int width = Util.getOnlyScreenWidthDP(getApplicationContext());
			Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 

	        intent.putExtra("crop", "true"); 
	        intent.putExtra("aspectX", 1); 
	        intent.putExtra("aspectY", 1); 
	        intent.putExtra("outputX", width); 
	        intent.putExtra("outputY", width); 
	        intent.putExtra("scale", true); 
	        intent.putExtra("noFaceDetection", true);
	        // return-data asks for the bitmap itself in the result extras, which is where
	        // onActivityResult reads it from.
	        intent.putExtra("return-data", true); 
	        startActivityForResult(intent, REQUEST_CROP_ICON);
		}

	}
	@Override
	public void onBackPressed() {
		returnBack();
	}
	
	/**
	 * Every exit from this screen goes through here. FLAG_ACTIVITY_CLEAR_TOP brings an existing
	 * HomeTabActivity forward and removes the activities above it, and finish closes this screen.
	 */
	private void returnBack() {
		Intent intent = new Intent(this, HomeTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The items get no ids, so onOptionsItemSelected tells them apart by title. Renaming
		// "Cancel" or "Ok" here means changing those comparisons too.
		SubMenu cancelMenu = menu.addSubMenu("Cancel");
	    MenuItem cancelItem = cancelMenu.getItem();
	    cancelItem.setIcon(R.drawable.close);
	    cancelItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	   		    
        SubMenu okMenu = menu.addSubMenu("Ok");
	    MenuItem okItem = okMenu.getItem();
	    okItem.setIcon(R.drawable.right);
	    okItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			returnBack();
		}
		
		if (item.getTitle().equals("Ok")) {
			// The crop is written as PNG, so the quality argument has no effect. It is then
			// encoded with the same URL_SAFE Base64 flag that onCreate decodes with. If no crop
			// was taken, encodedImage keeps its loaded value.
			if(thePic!=null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				thePic.compress(Bitmap.CompressFormat.PNG, 100, baos); 
				byte[] imageBytes = baos.toByteArray(); 
				encodedImage = Base64.encodeToString(imageBytes, Base64.URL_SAFE);
			}
			
			// A changed name, picture or any stored field leads to a save. Otherwise the screen
			// closes.
			if(oldName.equals(name.getText().toString()) && oldEncodedImage.equals(encodedImage)
					&& status.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_STATUS))
					&& title.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_TITLE))
					&& emailId.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID))
					&& zip.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_ZIP))
					&& city.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_CITY))
					&& website.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE))) 
				returnBack();
			else
			{
				// The dialog is built from the root view's context. If building or showing it
				// throws, a toast is shown instead, and the save still starts either way.
				try{
					progressBar = new ProgressDialog(findViewById(R.id.firstName).getRootView().getContext());
					progressBar.setCancelable(false);
					progressBar.setMessage("Saving ...");
					progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressBar.setProgress(10);
					progressBar.setMax(100);
					progressBar.show();
				}catch(Exception ex) {
					Toast.makeText(getApplicationContext(), "Saving ....", Toast.LENGTH_LONG).show();	
				}
				new UpdateProfile().execute();
			}
		}else if (item.getTitle().equals("Cancel")) {
			returnBack();
		}
		return true;
	}
	
	/**
	 * doInBackground passes the picture or "NOCHANGE", the status and the name to
	 * Util.updateProfile and returns its answer. onPostExecute then updates the UI and, on
	 * success, the store.
	 */
	public class UpdateProfile extends AsyncTask<String,Integer,String>{

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);

			// onPostExecute already runs on the UI thread, so each runOnUiThread call here runs
			// its runnable at once. As a result, the dialog is dismissed before the answer is
			// checked.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	runOnUiThread(new Runnable() {
					    public void run() {
					    	try { 
					            if (progressBar != null) 
					            	progressBar.dismiss();
					        } catch (final Exception e) {}
					    }
			    	});

					// Only the exact answer "UHS" counts as success. Any other answer, including
					// null, leaves the store untouched, so the form still differs from it and the
					// user can press Ok again.
					if("UHS".equals(response)) {
						PropertyConfig propertyConfig =  new PropertyConfig();
						propertyConfig.setKey(Constant.PROFILE_FIRST_NAME);
						propertyConfig.setValue(name.getText().toString());
						// Each edited field is written back under the same key that onCreate read
						// it from. The birthday, phone, IMS number and country are not written
						// here.
						databaseHelper.updatedPropertyConfig(propertyConfig);
						
						PropertyConfig statusConfig =  new PropertyConfig();
						statusConfig.setKey(Constant.PROFILE_STATUS);
						statusConfig.setValue(status.getText().toString());
						databaseHelper.updatedPropertyConfig(statusConfig);
						
						PropertyConfig titleConfig =  new PropertyConfig();
						titleConfig.setKey(Constant.PROFILE_TITLE);
						titleConfig.setValue(title.getText().toString());
						databaseHelper.updatedPropertyConfig(titleConfig);
						
						PropertyConfig emailIdConfig =  new PropertyConfig();
						emailIdConfig.setKey(Constant.PROFILE_EMAIL_ID);
						emailIdConfig.setValue(emailId.getText().toString());
						databaseHelper.updatedPropertyConfig(emailIdConfig);
						
						
						PropertyConfig zipConfig =  new PropertyConfig();
						zipConfig.setKey(Constant.PROFILE_ZIP);
						zipConfig.setValue(zip.getText().toString());
						databaseHelper.updatedPropertyConfig(zipConfig);
						
						PropertyConfig cityConfig =  new PropertyConfig();
						cityConfig.setKey(Constant.PROFILE_CITY);
						cityConfig.setValue(city.getText().toString());
						databaseHelper.updatedPropertyConfig(cityConfig);
						
						PropertyConfig websiteConfig =  new PropertyConfig();
						websiteConfig.setKey(Constant.PROFILE_WEBSITE);
						websiteConfig.setValue(website.getText().toString());
						databaseHelper.updatedPropertyConfig(websiteConfig);
						
						// A missing picture is stored as "", the same empty value onCreate
						// creates, so the next launch takes the no-picture branch.
						if(encodedImage==null)
							encodedImage = "";
						// The picture goes through updatedPropertyValue with a key and a value,
						// instead of a PropertyConfig like the fields above.
						databaseHelper.updatedPropertyValue(Constant.PROFILE_PIC,encodedImage); 
						Toast.makeText(getApplicationContext(), "Profile has been updated successfully.", Toast.LENGTH_LONG).show();
						returnBack();		
					}else
						Toast.makeText(getApplicationContext(), "Profile has not been updated successfully.", Toast.LENGTH_LONG).show();
			    }
			});
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The two strings are equal when no crop was taken since the screen opened. In that
			// case the "NOCHANGE" marker is sent in place of the picture data.
			if(!encodedImage.equals(oldEncodedImage)) {
				return Util.updateProfile(encodedImage,status.getText().toString(),name.getText().toString());
			}
			else {
				return Util.updateProfile("NOCHANGE",status.getText().toString(),name.getText().toString());
			}
		}
		
	}

	
}
