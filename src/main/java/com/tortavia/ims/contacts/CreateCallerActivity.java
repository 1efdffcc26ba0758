/*
 * Lets the user create an IMS contact or edit one, entering a number, a name and a subtype picked
 * from a fixed list. onCreate reads its starting values from the intent extras, fills the subtype
 * list before selecting the passed subtype, and in update mode loads the stored caller's picture.
 * Pressing Ok validates the fields, then either updates or creates the record through
 * DatabaseHelper; both leave it marked unsynced. returnBack then broadcasts a contact refresh,
 * opens whatever Util.addCaller returns and finishes. Util.IS_ACTIVE is true only between onResume
 * and onPause.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CreateCallerActivity extends Activity implements View.OnClickListener
{
   /**
    * Copied into the saved caller's picture only when non-null.
    */
   private String encodedImage = null;
   ImageButton profilePic;
   EditText callerName=null, callerPhoneNo=null;
   Spinner callerSubType=null;
   List<String> subTypeList = new ArrayList<String>();
   ArrayAdapter<String> subTypeAdapter = null;
   DatabaseHelper databaseHelper;
   CallerDetails callerDetails;
   /**
    * Starts from the "update" extra but can be switched on in onOptionsItemSelected when the
    * entered number already belongs to a non-group caller.
    */
   boolean isUpdate = false;
   long callerId = 0;
   String source;
   
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_caller);
		
		profilePic = (ImageButton) findViewById(R.id.profilePic);
		profilePic.setOnClickListener(this);
		
		subTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypeList);
		callerName = (EditText) findViewById(R.id.callerName);
		callerPhoneNo = (EditText) findViewById(R.id.callerPhoneNo);
		callerSubType = (Spinner) findViewById(R.id.callerSubType);
		
		subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		callerSubType.setAdapter(subTypeAdapter);
		
		databaseHelper = new DatabaseHelper(getApplicationContext());
		
		Bundle bundle = getIntent().getExtras();
		String callerPhoneNoStr = bundle.getString("callerPhoneNo");
		callerPhoneNo.setText(callerPhoneNoStr);
		String callerNameStr = bundle.getString("callerName");
		callerName.setText(callerNameStr);
		// Must run before setSelection, since getPosition looks the subtype up in the adapter's
		// list and an empty list would not contain it.
		populateSubType();
		String subType = bundle.getString("subType");
		if(subType != null && callerSubType.getAdapter() instanceof ArrayAdapter){
			callerSubType.setSelection(((ArrayAdapter) callerSubType.getAdapter()).getPosition(subType));
		}
		// Bundle.getBoolean and getLong default to false and 0 when the extra is absent, so a
		// plain launch opens in create mode.
		isUpdate = bundle.getBoolean("update");
		callerId = bundle.getLong("callerId");
		source = bundle.getString("source");
		setupActionBar();
		
		// The button is hidden, yet in update mode the stored picture is still decoded, scaled to
		// 100x100 and set on it.
		profilePic.setVisibility(View.GONE);
		
		if(isUpdate){
			callerDetails = databaseHelper.getCaller(callerId);
			if(callerDetails.getCallerPic() != null){
				try {
					byte[] decodedString = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
					if(decodedString != null){
						Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
						profilePic.setImageBitmap(bitmap);
						profilePic.setScaleType(ImageView.ScaleType.FIT_XY);
					}
			    } catch (Exception e) {}
			}
		}else{
			// In create mode the passed number is looked up and, when a caller is found, its name
			// replaces the name extra.
			CallerDetails existingCaller = databaseHelper.getCallerByLocation(callerPhoneNoStr);
			if(existingCaller != null ){
				callerName.setText(existingCaller.getCallerName());
			}
		}
	}
    
	private void setupActionBar(){
		Util.setupActionBar(this, getApplicationContext());
	}
	
	protected void onResume() {
		super.onResume();
		Util.IS_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE = false;
	}
	
	/**
	 * Clears first so repeated calls do not duplicate entries, then adds 27 fixed subtypes and
	 * notifies the spinner's adapter.
	 */
	public void populateSubType(){
		subTypeList.clear();
		
		subTypeList.add("Friend");
		subTypeList.add("Family");
		subTypeList.add("Office");
		subTypeList.add("Neighbour");
		subTypeList.add("Relative");
		
		subTypeList.add("Banking");
		subTypeList.add("Insurance");
		subTypeList.add("Loan");
		subTypeList.add("Personal Loan");
		subTypeList.add("Home Loan");
		subTypeList.add("Financial Products");
		subTypeList.add("Credit Cards");
		subTypeList.add("Real Estate");
		subTypeList.add("Education");
		subTypeList.add("Health");
		subTypeList.add("Consumer Goods");
		subTypeList.add("Automobiles");
		
		subTypeList.add("Communication");
		subTypeList.add("Prepaid Connection");
		subTypeList.add("Postpaid Connection");
		subTypeList.add("Datacard Connection");
		subTypeList.add("Broadcasting");
		subTypeList.add("Entertainment");
		subTypeList.add("Tourism");
		subTypeList.add("Service");
		subTypeList.add("Home Appliance");
		
		subTypeList.add("Other");
		
		subTypeAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v)
	{
	}

	/**
	 * A null caller (cancel or home) only finishes; otherwise the refresh broadcast goes out,
	 * reaching only receivers that hold the C2D_MESSAGE permission, before the follow-up screen
	 * opens.
	 */
	private void returnBack(CallerDetails callerDetails){
		if(callerDetails != null){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS, "REFRESH_CONTACTS");
			sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE);
			
			Intent intent = Util.addCaller(getApplicationContext(), callerDetails, this);
			if (intent != null) {
				startActivity(intent);
			}
		}
		
		finish();
	}
	
	/**
	 * Both items are told apart later by title, so the strings "Ok" and "Cancel" must match those
	 * checked in onOptionsItemSelected.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
		if(item.getItemId() == android.R.id.home){
			returnBack(null);
		}
		// Checks run in order and stop at the first failure: number present, starting with "#", at
		// least 11 characters, then a non-blank name; "#1234567890" (11 characters) passes,
		// "#123456789" (10) fails, and spaces count toward the length because it is measured
		// before they are removed.
		if(item.getTitle().equals("Ok")){
	    	if("".equals(callerPhoneNo.getText().toString())){
	    		Toast.makeText(getApplicationContext(), "Please enter IMS No", Toast.LENGTH_LONG).show();
	    	}else if(!callerPhoneNo.getText().toString().startsWith("#")){
	    		Toast.makeText(getApplicationContext(), "IMS No should start with #", Toast.LENGTH_LONG).show();
	    	}else if(callerPhoneNo.getText().toString().length()<11){
	    		Toast.makeText(getApplicationContext(), "IMS No should not be less than 11 digit", Toast.LENGTH_LONG).show();
	    	}else if("".equals(callerName.getText().toString().trim())){
	    		Toast.makeText(getApplicationContext(), "Please enter Name", Toast.LENGTH_LONG).show();
	    	}else{
	        	CallerDetails callerDetails=new CallerDetails();
	        	// The number is matched with all spaces removed, the same form that is saved.
	        	CallerDetails existingCaller = databaseHelper.getCallerByPhoneNo(callerPhoneNo.getText().toString().replace(" ", ""));
	        	// A number already on file turns a create into an update of that record, even when
	        	// the screen was opened in create mode. A group's record is never taken over.
	        	if( existingCaller != null && !Constant.IMS_GROUP.equals(existingCaller.getCallerType())){
	        		// Sets the fields themselves, so the switch to update mode also holds for any
	        		// later Ok press on this screen.
	        		isUpdate = true;
	        		callerId = existingCaller.getCallerId();
	        	}
	        	
	        	// A number owned by a group is refused outright, leaving the screen open.
	        	if( existingCaller != null && Constant.IMS_GROUP.equals(existingCaller.getCallerType())){
	        		Toast.makeText(getApplicationContext(), "Contact already exists.", Toast.LENGTH_LONG).show();
	        	} else {
	            	callerDetails.setCallerName(callerName.getText().toString().trim());
	        		// Location and country are always saved as "0" and type as "IMS"; the subtype
	        		// comes from the spinner, which always holds the 27 entries.
	        		callerDetails.setCallerLocation("0");
	        		callerDetails.setCallerCountry("0");
	        		callerDetails.setCallerPhoneNo(callerPhoneNo.getText().toString().replace(" ", ""));
	        		callerDetails.setCallerType("IMS");
	        		callerDetails.setCallerSubType(callerSubType.getSelectedItem().toString().trim());
	        		if(encodedImage != null){
                    	callerDetails.setCallerPic(encodedImage);
                    }
	        		
	        		// Updates keep the existing id and add sync action "U"; creates take the id
	        		// returned by createCaller, which returnBack then passes on to Util.addCaller.
	        		if( isUpdate ) {
	        			callerDetails.setIsSync("N");
	        			callerDetails.setCallerId(callerId);
	        			callerDetails.setSyncAction("U");
	        			databaseHelper.updatedCaller(callerDetails);
	    	    		Toast.makeText(getApplicationContext(), "Contact has been updated successfully.", Toast.LENGTH_LONG).show();
	        		}else{
	        			callerDetails.setIsSync("N");
	        			long callerId = databaseHelper.createCaller(callerDetails);
	        			callerDetails.setCallerId(callerId);
	    	    		Toast.makeText(getApplicationContext(), "Contact has been created successfully.", Toast.LENGTH_LONG).show();
	        		}
	
	        		returnBack(callerDetails);
	            }
	        }
		}else if(item.getTitle().equals("Cancel")){
			returnBack(null);
		}
        return true;
    }
}
