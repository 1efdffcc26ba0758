/*
 * Lists every stored contact, with a live name filter, and opens the screen returned by
 * Util.addCaller for a tapped contact. The adapter wraps callerList, and both the search watcher
 * and refreshContent clear that list, refill it from DatabaseHelper and then notify the adapter.
 * Each row shows the name, the type (with the subtype for "IMS"), the number, a sync icon, and a
 * photo decoded from a Base64 string or else a rotating default drawable. Pressing back twice
 * sends the app to the home screen.
 */
package com.tortavia.ims.tabactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AllContactsActivity extends Activity {

	private float x1, x2;
	static final int MIN_DISTANCE = 150;
	private ListView mListView;
	DatabaseHelper databaseHelper;
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	ContactAdapter adapter = null;
	CallerDetails callerDetails = null;
	EditText searchText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.all_messages_layout);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				callerDetails = (CallerDetails) mListView.getItemAtPosition(pos);

				// This activity stays open after starting the returned screen, so back returns to
				// the list. A null intent does nothing.
				Intent intent = Util.addCaller(getApplicationContext(), callerDetails, AllContactsActivity.this);
				if (intent != null) {
					startActivity(intent);
				}
			}
		});

		
		// The adapter is bound to the still-empty list first, and the database rows appear once
		// notifyDataSetChanged runs.
		adapter = new ContactAdapter(this, callerList);
		mListView.setAdapter(adapter);
		
		databaseHelper=new DatabaseHelper(getApplicationContext());		
		callerList.addAll(databaseHelper.getContactsList());
		adapter.notifyDataSetChanged();
		
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.setVisibility(View.VISIBLE);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Every keystroke re-queries the database. Typing "an" calls
				// getContactsListByName("an"), and clearing the field restores the full list.
				callerList.clear();
				if (searchText.getText() != null && !searchText.getText().toString().equals("")) {
					callerList.addAll(databaseHelper.getContactsListByName(searchText.getText().toString()));
				} else {
					callerList.addAll(databaseHelper.getContactsList());
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


			}

			@Override
			public void afterTextChanged(Editable stext) {

			}
		});	
		
	}
	
	/**
	 * Reloads the full list and ignores any text in the search box, so the shown rows and the
	 * search text can differ afterwards.
	 */
	public void refreshContent() {
		callerList.clear();
		callerList.addAll(databaseHelper.getContactsList());
		adapter.notifyDataSetChanged();
	}
	
	int backButtonCount;
	
	/**
	 * The first press shows a toast and sets the counter to 1, and the second press launches the
	 * home screen and resets it to 0. Because nothing resets the counter over time, any later
	 * press counts as the second. The activity is moved to the background, not finished.
	 */
	public void onBackPressed() {
		if (backButtonCount >= 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			backButtonCount = 0;
		} else {
			Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
			backButtonCount++;
		}
	}
	
			
	public class ContactAdapter extends ArrayAdapter<CallerDetails> {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		
		public ContactAdapter(Context context, ArrayList<CallerDetails> contactDetailsList) {
			super(context, 0, contactDetailsList);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get the data item for this position
			CallerDetails callerDetails = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);

			}

			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			final TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			
			lineOne.setText(callerDetails.getCallerName());
			// For type "IMS" with subtype "X" this shows "IMS, X", while any other type is shown
			// alone.
			lineTwo.setText(callerDetails.getCallerType() + ("IMS".equals(callerDetails.getCallerType()) ? ", " + callerDetails.getCallerSubType() : ""));
			lineThree.setText(callerDetails.getCallerPhoneNo());
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
			isSelected.setVisibility(View.GONE);
			
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			
			// Only an isSync value of "N" shows the blank icon; any other value, including null,
			// shows the sync icon.
			if ("N".equals(callerDetails.getIsSync())) {
				callIcon.setImageResource(R.drawable.blank);
			} else {
				callIcon.setImageResource(R.drawable.sync);
			}
			
			// The stored string is decoded with the URL-safe Base64 alphabet only when no bitmap
			// is cached yet. If decoding fails or yields bytes that are not an image, the image
			// stays null and the default below is used.
			if (callerDetails.getCallerPic() != null && callerDetails.getCallerImage() == null) {
				
				//decode base64 string to image
				try {
					byte[] imageBytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
					if (imageBytes != null) {
						Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
						callerDetails.setCallerImage(decodedImage);
					}
				} catch (Exception e) {
					//IGNORED
				}
			} 
			
			if (callerDetails.getCallerImage() == null) {
				Bitmap photo = BitmapFactory.decodeResource(getApplicationContext().getResources(),
		                Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ?  Util.getGroupId()[count] : Util.getId()[count]);
				callerDetails.setCallerImage(photo);
			}
			
			
			// count rotates through the default pictures as in the other adapter, wrapping at the
			// length of Util.getId() and advancing on every call.
			count++;
			if (count > Util.getId().length - 1) {
				count = 0;
			}

			ImageView calledContactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);

			calledContactPhoto.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage()));

			return convertView;
		}
	}

	/**
	 * This counter is shared by all getView calls and is never reset by refreshes or searches.
	 */
	int count = 0;
	
}
