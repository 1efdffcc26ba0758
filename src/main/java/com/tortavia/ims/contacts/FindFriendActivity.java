/*
 * Finds which of the user's phone contacts the server reports back with a matching number, and can
 * store those matches as friends. On create, the contacts cached by DatabaseHelper are read. If
 * none are cached, LoadContact first reads the device address book and stores each number, filling
 * phoneCallerList and pramMap. SyncContact then sends pramMap's keys through Util.syncContact and
 * matches each returned "phone~number" pair against phoneCallerList, adding hits to callerList,
 * which MessageAdapter displays. The "Sync Contact" menu item, or a CreateProfile source, runs
 * addFriends, which writes the shown entries as friends and starts SyncPicService; both lists,
 * pramMap and the adapter are shared between the UI thread and the two tasks.
 */
package com.tortavia.ims.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.account.AccountActivity;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.SyncPicService;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class FindFriendActivity extends Activity implements View.OnClickListener {
	EditText callerName = null;
	/**
	 * Backing list of MessageAdapter, which wraps this same object, so adding to it and then
	 * calling notifyDataSetChanged updates the screen.
	 */
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	/**
	 * Every phone contact known for this run; SyncContact matches server answers against it by
	 * phone number.
	 */
	ArrayList<CallerDetails> phoneCallerList = new ArrayList<CallerDetails>();

	MessageAdapter adapter = null;
	private ProgressDialog progressBar;
	List<GroupDetails> groupContacts;
	String callerPhoneNoStr;
	String activationCode;
	boolean isUpdate;
	CallerDetails callerDetails = null;
	long callerId = 0;
	/**
	 * Index into Util.getId() for placeholder images, advanced by each getView call and wrapped
	 * back to 0.
	 */
	int count = 0;
	private LinearLayout linear;
	private FrameLayout background;
	private ListView mListView;
	String source;	
	DatabaseHelper databaseHelper;	
	/**
	 * Numbers to look up on the server; only the keys are used, so a number put twice is sent
	 * once.
	 */
	HashMap<String, String> pramMap = new HashMap<>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contacts);

		callerName = (EditText) findViewById(R.id.callerName);
		background = (FrameLayout) findViewById(R.id.background);
		linear = (LinearLayout) findViewById(R.id.linear);
		mListView = (ListView) findViewById(R.id.listview);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// A source of "CreateProfile" hides the up arrow and makes SyncContact add friends and
			// move on to HomeTabActivity by itself.
			source = bundle.getString("SOURCE");
		}
		adapter = new MessageAdapter(this, callerList);
		mListView.setAdapter(adapter);

		databaseHelper = new DatabaseHelper(getApplicationContext());

		
		phoneCallerList.addAll(databaseHelper.getPhoneContactsList());
		
		setupActionBar();

		linear.setVisibility(View.GONE);
		background.setBackgroundColor(getResources().getColor(R.color.welcomeBackgroundColor));

		// An empty cache means the address book must be read and stored before anything can be
		// sent; both tasks are started back to back, and with the default serial executor of
		// AsyncTask.execute, SyncContact's background work starts only after LoadContact's
		// finishes, so it sees the filled pramMap.
		if (phoneCallerList.size() == 0) {
			
			try {
				// If building or showing the dialog throws, a toast is shown instead and
				// progressBar may stay null, which the later null checks allow for.
				progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("Loading ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				progressBar.setProgress(10);
				progressBar.setMax(100);//sets the maximum value 100
				progressBar.show();
			}catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Loading contacts ....", Toast.LENGTH_LONG).show();
			}
			
			new LoadContact().execute();
			
			// This runs right after the task is queued, not after loading ends.
			if(progressBar != null)
				progressBar.setMessage("Finding ...");
			
			new SyncContact().execute();
			
		} else {
			
			// Rebuilds the lookup set from the cache instead of the address book.
			pramMap.clear();
			
			for(CallerDetails callerDetails: phoneCallerList){
			
				// A location starting with # is treated as an earlier server match, so the entry
				// is listed at once rather than sent again: with no stored record under that
				// number the cached entry is shown; a stored Group Contact is shown from its
				// stored record; anything else is left out.
				if(callerDetails.getCallerLocation() != null && callerDetails.getCallerLocation().startsWith("#")){
					CallerDetails storedCaller = databaseHelper.getCallerByPhoneNo(callerDetails.getCallerLocation());
					if (storedCaller == null) {
						callerList.add(callerDetails);
					}else if (storedCaller != null && "Group Contact".equals(storedCaller.getCallerSubType())) {
						callerList.add(storedCaller);
					}
					
				}else{
					// Unmatched numbers are queued for SyncContact.
					pramMap.put(callerDetails.getCallerPhoneNo(), "N");
				}
			}
			try {
				progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("Finding ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				progressBar.setProgress(10);
				progressBar.setMax(100);//sets the maximum value 100
				progressBar.show();
			}catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Finding ....", Toast.LENGTH_LONG).show();
			}
			
			new SyncContact().execute();
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		
		Util.setupActionBar(this, getApplicationContext());

		// This flow leaves on its own after syncing, so no up navigation is offered.
		if ("CreateProfile".equals(source)) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Util.IS_ACTIVE is true only while this activity is in the foreground.
		Util.IS_ACTIVE = true;
	}

	@Override
	public void onPause() {
	   super.onPause();
	   Util.IS_ACTIVE = false;
	}

	@Override
	public void onClick(View v) {
	}

	private void returnBack() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are told apart by title in onOptionsItemSelected, so renaming a title here breaks
		// the match there.
		SubMenu syncContactMenu = menu.addSubMenu("Sync Contact");
		
		MenuItem syncContactItem = syncContactMenu.getItem();
		syncContactItem.setIcon(R.drawable.synccontacts);
		syncContactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		SubMenu closeMenu = menu.addSubMenu("Close");
		MenuItem closeItem = closeMenu.getItem();
		closeItem.setIcon(R.drawable.close);
		closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			returnBack();
		}
		if (item.getTitle().equals("Close")) {

			// During account registration Close returns to AccountActivity, otherwise to
			// HomeTabActivity; CLEAR_TOP drops the activities stacked above the target.
			if (Util.IS_ACCOUNT_REGISTRATION) {

				Intent intent = new Intent(this, AccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				
				Intent intent = new Intent(this, HomeTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
		if (item.getTitle().equals("Sync Contact")) {
			// The toast is shown whatever number of entries was written.
			addFriends();
			Toast.makeText(getApplicationContext(), "Friends has been added successfully.", Toast.LENGTH_LONG).show();
			returnBack();
		}

		return true;
	}

	private void addFriends() {

		for (CallerDetails callerDetails : callerList) {
			callerDetails.setCallerCountry("0");

			// An entry with a nonzero id that is a Phone Contact or a stored Group Contact becomes
			// an IMS Friend; a phone contact's number is replaced by its location, which
			// SyncContact set to the server number, so the friend row is keyed by that number.
			if (callerDetails != null && callerDetails.getCallerId() != 0 && ("Group Contact".equals(callerDetails.getCallerSubType()) || "Phone Contact".equals(callerDetails.getCallerType()))) {

				if ("Phone Contact".equals(callerDetails.getCallerType())) {
					callerDetails.setCallerPhoneNo(callerDetails.getCallerLocation());
				}
				callerDetails.setCallerType("IMS");
				callerDetails.setCallerSubType("Friend");
			}
			
			// The lookup uses the number as it stands after the swap above, choosing an update
			// with the stored id and action U, or an insert with id 0 and action A.
			CallerDetails storedCaller = databaseHelper.getCallerByPhoneNo(callerDetails.getCallerPhoneNo());

			if (storedCaller != null && (storedCaller.getCallerId() != 0 || storedCaller.getCallerId() != -1)) {
				callerDetails.setCallerId(storedCaller.getCallerId());
				callerDetails.setCallerCountry("1");
				callerDetails.setSyncAction("U");
				databaseHelper.updatedCaller(callerDetails);
			} else {
				callerDetails.setCallerId(0L);
				callerDetails.setCallerCountry("1");
				callerDetails.setSyncAction("A");
				databaseHelper.createCaller(callerDetails);
			}
		}

		// Started once after all rows are written, asking the service to pull profile pictures.
		Intent msgIntent = new Intent(this, SyncPicService.class);
		msgIntent.putExtra("myRequest", "PULL_PROFILE_PIC");
		startService(msgIntent);
	}

	public class LoadContact extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});

			// onPostExecute runs on the UI thread, so the adapter can be refreshed here after the
			// background work may have added group contacts to callerList.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... arg0) {

			 ContentResolver cr = getContentResolver();
	         Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
	               "display_name COLLATE LOCALIZED ASC");
	         databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
	     
	         // Only numbers read in this run are sent to the server.
	         pramMap.clear();
	         if (cur.getCount() > 0) {
	        	 while (cur.moveToNext()) {
	        		 // A contact whose rows throw is printed and skipped; the loop goes on with
	        		 // the next contact.
	        		 try{
	        		 String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	        		 String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        		 // Phone rows are queried only for contacts flagged as having a number.
	        		 if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
	        			 Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
	        					 				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
												new String[] { id }, null);
	        	         while (pCur.moveToNext()) {
	        	        	 int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	        	        	 String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	        	        	 
	        	        	 // Numbers starting with # are never stored or sent.
	        	        	 if(phoneNumber != null && !phoneNumber.startsWith("#")){
	        	        		 
	        	        	 // Phone types other than the four listed keep the label "Phone".
	        	        	 String numberType = "Phone";
	        	        	 switch (phoneType) {
	     							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	     								numberType = "Home";
	     								break;
	     							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	     								numberType = "Mobile";
	     								break;
	     							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	     								numberType = "Work";
	     								break;
	     							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
	     								numberType = "Other";
	     								break;
	     						}
	        	        	 		 phoneNumber = Util.getPhoneNo(Util.myCountryCode,  phoneNumber);
	        	        	 		 	CallerDetails callerDetails = new CallerDetails();
									callerDetails.setCallerName(name);
									callerDetails.setCallerLocation("0");
									callerDetails.setCallerCountry(Util.getCountry(phoneNumber));
									// The stored number has its spaces removed.
									callerDetails.setCallerPhoneNo(phoneNumber.toString().replace(" ", ""));
									callerDetails.setCallerType("Phone Contact");
									callerDetails.setCallerSubType(numberType);
	        	        	 		
	        	        	 // A normalized number beginning with "null" is dropped without being
	        	        	 // stored.
	        	        	 if(phoneNumber != null && !phoneNumber.startsWith("null")){
        	        			 
	        	        		 // A number already queued in this run is skipped, so a number
	        	        		 // shared by two contacts or listed twice yields one row.
	        	        		 if (pramMap.get(callerDetails.getCallerPhoneNo()) == null) {
        	        				 CallerDetails storedCaller = databaseHelper.getCallerByPhoneNo(phoneNumber);
            	        				// An existing record lends its location, which keeps an
            	        				// earlier # match, and is rewritten with action U only
            	        				// when the number or name differs.
            	        				if(storedCaller != null){
            	        					callerDetails.setCallerLocation(storedCaller.getCallerLocation());
            	     						if(!callerDetails.getCallerPhoneNo().equals(storedCaller.getCallerPhoneNo()) || !callerDetails.getCallerName().equals(storedCaller.getCallerName())){
        	        				 		callerDetails.setIsSync("N");
        	        				 		callerDetails.setCallerId(storedCaller.getCallerId());
        	        				 		callerDetails.setSyncAction("U");
        	        				 		databaseHelper.updatedCaller(callerDetails);
        	        				 		}
            	        				}else{
                							// A new contact is inserted with action A and keeps
                							// the id createCaller returns.
                							callerDetails.setIsSync("N");
        				 					callerDetails.setSyncAction("A");
        				 					long callerId = databaseHelper.createCaller(callerDetails);
        				 					callerDetails.setCallerId(callerId);
        	    						}
            	        				// Already matched entries are not sent again; only those
            	        				// stored as Group Contact are listed.
            	        				if(callerDetails.getCallerLocation() != null && callerDetails.getCallerLocation().startsWith("#")){
            	        					// This path needs storedCaller to be non-null. It is
            	        					// non-null here because the location only comes from a
            	        					// stored row.
            	        					if("Group Contact".equals(storedCaller.getCallerSubType())){
	            	        					callerList.add(storedCaller);
	            	        				}	
            	        				}else{
            	        					// Every other entry is queued for the server lookup.
            	        					phoneCallerList.add(callerDetails);
            	        					pramMap.put(phoneNumber,  "N");
            	        				}
	        	        		 }
	        	        	 }
	        	        	 }
	        	         }
	        	         pCur.close();
	        		 }
	        		 }catch (Exception ee) {
	        		 ee.printStackTrace();
	        		 }
	        	         
	        	 }
	         }
	         cur.close();
	        
			
			return null;
		}
	}

	public class SyncContact extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			
			runOnUiThread(new Runnable() {
				public void run() {
						try {
					// A null or empty response, either "Unable to sync" text, or one starting with
					// NCF adds no matches, yet the CreateProfile navigation and the dialog
					// dismissal below still run.
					if (response != null && !response.equals("Unable to sync") && !response.equals("") && !response.equals("Unable to sync (Error)") && !response.startsWith("NCF")) {

						// Records are split on ^ and fields on ~, so "p1~n1^p2~n2" gives the pairs
						// (p1, n1) and (p2, n2), the second field being the server number.
						StringTokenizer defaultTokenizer = new StringTokenizer(response.trim(), "^");
						// Counts matched pairs for the toast and decides whether CreateProfile
						// runs addFriends.
						int count = 0;
						while (defaultTokenizer.hasMoreTokens()) {
							String contactDetails = defaultTokenizer.nextToken();
							StringTokenizer contactsTokenizer = new StringTokenizer(contactDetails, "~");

							if (contactsTokenizer.hasMoreTokens()) {
								String phoneNo = contactsTokenizer.nextToken();
								// A record without a second field throws here, which skips the
								// remaining records and falls to the catch block's toast.
								String imsNo = contactsTokenizer.nextToken();
								
								// Only the first phone contact with an equal number is used; if
								// the server number already belongs to a stored record that is not
								// a Group Contact, the pair is skipped and not counted.
								for(CallerDetails callerDetails: phoneCallerList){
									if(callerDetails.getCallerPhoneNo().equals(phoneNo)){
										CallerDetails storedCaller  = databaseHelper.getCallerByPhoneNo(imsNo);
										if(storedCaller != null && !"Group Contact".equals(storedCaller.getCallerSubType())){
											break;
										}
										callerList.add(callerDetails);
										// The server number is saved as the location, where
										// addFriends and later launches read it back.
										callerDetails.setCallerLocation(imsNo);
										databaseHelper.updatedCaller(callerDetails);
										count++;
										break;
									}
								}
								
							}
						}

						if ("CreateProfile".equals(source)) {
							if(count != 0)
								addFriends();
						} else {
							Toast.makeText(getApplicationContext(), count+" friends found.", Toast.LENGTH_LONG).show();	
							adapter.notifyDataSetChanged();
						}

					}

					// In the CreateProfile flow the activity always moves on to HomeTabActivity,
					// whether or not matches were found.
					if ("CreateProfile".equals(source)) {
						Intent intent = new Intent(FindFriendActivity.this, HomeTabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), count+" contacts found.", Toast.LENGTH_LONG).show();
						adapter.notifyDataSetChanged();
					}
					// Kept in its own try so the list is revealed and the dialog dismissed even
					// when the block above threw.
					try{
					linear.setVisibility(View.VISIBLE);
					background.setBackgroundColor(Color.parseColor("#FFFFFF"));
					
					if(progressBar != null)
						progressBar.dismiss();
					
					}catch (Exception e) {
					}
				}
			});

		}

		@Override
		protected String doInBackground(String... arg0) {

			
			// Keys are joined with ^ and no leading separator, so keys a and b give "a^b" and an
			// empty map gives an empty string; the order follows HashMap iteration and is
			// unspecified.
			StringBuffer sb=new StringBuffer();
			
			for (String key : pramMap.keySet()) {
				  if (sb.length() != 0) sb.append("^");
				  sb.append(key);
			}
				

			// The returned string goes to onPostExecute, which parses it as described there.
			String response = Util.syncContact(sb.toString());

			return response;
		}
	}

	public class MessageAdapter extends ArrayAdapter<CallerDetails> {
		public MessageAdapter(Context context, ArrayList<CallerDetails> contactDetailsList) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, contactDetailsList);

		}

		// Provide a view for an adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CallerDetails callerDetails = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
			}

			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);

			if (callerDetails.getImsNo() != null) {
				lineOne.setText(callerDetails.getCallerName() + ", " + callerDetails.getImsNo());
			} else {
				lineOne.setText(callerDetails.getCallerName());
			}

			lineTwo.setText(callerDetails.getCallerType() + ", " + callerDetails.getCallerSubType());
			lineThree.setText(callerDetails.getCallerCountry() + ", "+ callerDetails.getCallerPhoneNo());

			// The check box is shown only for selected entries.
			if (callerDetails.isSelected()) {
				isSelected.setSelected(true);
				isSelected.setVisibility(View.VISIBLE);
			} else {
				isSelected.setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.callIcon);
			// The call icon is always hidden in this list.
			imageView.setVisibility(View.GONE);

			// A placeholder is picked by count and stored on the entry, so a row keeps its image
			// when redrawn; count still advances on every call, e.g. with three ids it runs 0, 1,
			// 2, 0.
			if (callerDetails.getCallerImage() == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[count]);
				callerDetails.setCallerImage(bitmap);
			}
			 count++;
			 
			 if (count > Util.getId().length - 1) {
				 count = 0;
			 }

			ImageView photoView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
			// The entry's image, stored or placeholder, is shown cropped through
			// Util.getCroppedBitmap.
			photoView.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage()));

			return convertView;
		}

	}

}
