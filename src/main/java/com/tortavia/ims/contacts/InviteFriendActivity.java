/*
 * Shows the phone's contacts in a searchable list and lets the user send an SMS invitation to one
 * of them or to a typed number. At start the list comes from the local database. The Sync Contact
 * menu item runs LoadContact, which copies the device address book into the database and, when it
 * finds contacts, starts SyncContact to ask the server which numbers already have IMS numbers.
 * Tapping a contact or pressing the invite button confirms the number in a dialog and then runs
 * the invite task, which gets an activation code and a server status before any SMS is sent. All
 * three tasks share callerList, pramMap, callerPhoneNoStr and the single progressBar field with
 * the activity.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements View.OnClickListener for the invite button only; list taps go through the item
 * listener set in onCreate.
 */
public class InviteFriendActivity extends Activity implements View.OnClickListener{

	EditText callerName = null;
	EditText searchText;
	EditText phoneNoText;
	Button inviteButton;
	LinearLayout inviteLayout;
	boolean isUpdate;
	DatabaseHelper databaseHelper;
	/**
	 * Backing list of the adapter. It is cleared and refilled in place and never replaced, so
	 * notifyDataSetChanged is enough to redraw the list.
	 */
	ArrayList<CallerDetails> callerList = new ArrayList<>();
	private ListView mListView;
	MessageAdapter adapter=null;
	CallerDetails callerDetails = null;
	/**
	 * Number the current invitation goes to. A list tap or the invite button sets it before the
	 * invite task runs, and the task reads it again when it finishes to address the SMS.
	 */
	String callerPhoneNoStr;
	long callerId=0;
	/**
	 * Index into Util.getId() for the next default contact image. The adapter advances it on every
	 * row it draws and wraps it back to 0.
	 */
	int count=0;
	/**
	 * Numbers to send to the server on the next sync, keyed by normalized phone number, with "N"
	 * as every value LoadContact stores. LoadContact fills it and SyncContact reads its keys, so
	 * SyncContact has to run after LoadContact finishes.
	 */
	HashMap<String, String> pramMap = new HashMap<String, String>();
	String source;
	List<GroupDetails> groupContacts;
	/**
	 * One dialog shared by all tasks. Each new task overwrites it, and whichever task finishes
	 * dismisses the dialog held at that moment.
	 */
	private ProgressDialog progressBar;
	/**
	 * Written by invite.doInBackground and read in its onPostExecute to build the SMS text.
	 */
	String activationCode;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_select_contacts); 
		searchText = (EditText) findViewById(R.id.searchText);
		inviteLayout = (LinearLayout)findViewById(R.id.inviteLayout);
		callerName = (EditText) findViewById(R.id.callerName);
		phoneNoText = (EditText) findViewById(R.id.phoneNoText);
		inviteButton = (Button) findViewById(R.id.inviteButton);
		inviteLayout.setVisibility(LinearLayout.VISIBLE);
		inviteButton.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.listview); 
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	
		        // Reads the tapped row from the list and keeps it in the field of the same name,
		        // which the local variable shadows here.
		        CallerDetails callerDetails = (CallerDetails) mListView.getItemAtPosition(position);
		        InviteFriendActivity.this.callerDetails=callerDetails;
				// SyncContact stores an IMS number in the location, and a location starting with
				// "#" is treated as such a number, so no invitation is offered for that contact.
				if (callerDetails.getCallerLocation()!=null && callerDetails.getCallerLocation().startsWith("#")) {
					Toast.makeText(getApplicationContext(), "Already have IMS no.Go to find friend option and sync",
							Toast.LENGTH_LONG).show();
				} else {
		        	callerPhoneNoStr = callerDetails.getCallerPhoneNo();
					// Ask the user to confirm the number before sending the invitation
					AlertDialog alertDialog = new AlertDialog.Builder(InviteFriendActivity.this).create();
					alertDialog.setTitle("Is this number " + callerPhoneNoStr);
					alertDialog.setMessage(
							"We will send a SMS to this no from your mobile.Standard SMS rates may applicable.");
					alertDialog.setIcon(R.drawable.person2);
					alertDialog.setButton("Send Invitation", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The dialog uses the context of the list's root view. If building
								// or showing it throws, a toast is shown instead and the
								// invitation still goes ahead.
								progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
								progressBar.setCancelable(false);
								progressBar.setMessage("Inviting ...");
								progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressBar.setProgress(10);
								progressBar.setMax(100);
								progressBar.show();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "Inviting ....", Toast.LENGTH_LONG).show();
							}
							// The task reads callerPhoneNoStr in the background, so it uses
							// whatever value the field holds at that moment, which is the tapped
							// contact's number here.
							invite invite = new invite();
							invite.execute();
						}
					});
					// Cancel only closes the dialog, and nothing is sent.
					alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.setCancelable(true);
					alertDialog.show();
				}
		      }
		    });
		//setting adapter
		adapter = new MessageAdapter(this, callerList); 
		// The adapter wraps callerList itself, so later changes to the list show up after
		// notifyDataSetChanged.
		mListView.setAdapter(adapter);

		
		databaseHelper = new DatabaseHelper(getApplicationContext());
		// Starts from the contacts already stored in the local database. The device address book
		// is read only through the Sync Contact menu item.
		callerList.addAll(databaseHelper.getPhoneContactsList());
		
		adapter.notifyDataSetChanged();
		setupActionBar();
		
		searchText.setVisibility(EditText.VISIBLE);
		searchText.addTextChangedListener(new TextWatcher() {

			// Runs on every change to the search text. It clears callerList and refills it from
			// the database using the whole current text, rather than filtering the rows already
			// shown.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    // Filter here
				callerList.clear();
				if (searchText.getText()==null || searchText.getText().equals("")){
					callerList.addAll(databaseHelper.getPhoneContactsList());
				} else {
					callerList.addAll(databaseHelper.getPhoneContactsListByName(searchText.getText().toString()));
				}
				adapter.notifyDataSetChanged();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
	}
	
	private void setupActionBar() {
		Util.setupActionBar(this, getApplicationContext());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set while this screen is in the foreground and cleared again in onPause.
		Util.IS_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE=false;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v==inviteButton){
			// An empty field only shows a toast, and no dialog or task starts.
			if (phoneNoText.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(), "Please phone number", Toast.LENGTH_LONG).show();
			} else {
				// The typed number is normalized with the user's country code, the same way
				// LoadContact treats address book numbers, so the dialog shows the exact number
				// that will be invited.
				callerPhoneNoStr = Util.getPhoneNo(Util.myCountryCode, phoneNoText.getText().toString());
				AlertDialog alertDialog = new AlertDialog.Builder(InviteFriendActivity.this).create();
				alertDialog.setTitle("Is this number " + callerPhoneNoStr);
				alertDialog.setMessage(
						"We will send a SMS to this no from your mobile.Standard SMS rates may applicable.");
				alertDialog.setIcon(R.drawable.person2);
				alertDialog.setButton("Send Invitation", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Same dialog setup as the list tap, but built from the search field's
							// root view.
							progressBar = new ProgressDialog(findViewById(R.id.searchText).getRootView().getContext());
							progressBar.setCancelable(false);
							progressBar.setMessage("Inviting ...");
							progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressBar.setProgress(10);
							progressBar.setMax(100);
							progressBar.show();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "Inviting ....", Toast.LENGTH_LONG).show();
						}
						invite invite = new invite();
						invite.execute();
					}
				});
				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setCancelable(true);
				alertDialog.show();
			}

		}
	}
	
	private void returnBack() {
		finish();
	}
	
	/**
	 * onOptionsItemSelected matches both items by title, so renaming either string here means
	 * changing it there too.
	 */
	@Override 
		public boolean onCreateOptionsMenu(Menu menu) { 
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
		// Handle item selection
		if (item.getItemId()==android.R.id.home){
			returnBack();
       }
		
		// Close goes to HomeTabActivity, and FLAG_ACTIVITY_CLEAR_TOP removes any activities above
		// an existing instance of it from the back stack.
		if (item.getTitle().equals("Close")){
				Intent intent = new Intent(this, HomeTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
        }
		
		// Sync Contact only shows a loading dialog and starts LoadContact. LoadContact starts
		// SyncContact itself once it has found contacts.
		if (item.getTitle().equals("Sync Contact")){
			try {
				progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("Loading ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setProgress(10);
				progressBar.setMax(100);
				progressBar.show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Loading ....", Toast.LENGTH_LONG).show();
			}
			LoadContact loadContact = new LoadContact();
			loadContact.execute();
		}       
        return true;
    }
	
	/**
	 * Reads the device address book into the local database and into loadedList off the UI thread,
	 * then hands the list to the adapter.
	 */
	public class LoadContact extends AsyncTask<String, Integer, String> {
		/** Filled off the UI thread; the adapter's callerList takes it over in onPostExecute. */
		ArrayList<CallerDetails> loadedList = new ArrayList<>();

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// onPostExecute runs on the UI thread, so the adapter's list can be changed here. Its
			// contents are replaced with this run's results, not merged.
			callerList.clear();
			callerList.addAll(loadedList);
			runOnUiThread(new Runnable() {
				public void run() {
					try{
						if (progressBar!=null)
							progressBar.dismiss();
					}catch(Exception e){}
				}
			});
			// With no contacts, the sync step is skipped. Otherwise a new "Finding" dialog
			// replaces the dismissed one, and SyncContact runs on the numbers gathered in pramMap.
			if (callerList.size()==0){
				Toast.makeText(getApplicationContext(), "No contacts found.", Toast.LENGTH_LONG).show();
			} else {
				adapter.notifyDataSetChanged();
				try {
					progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
					progressBar.setCancelable(false);
					progressBar.setMessage("Finding ...");
					progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressBar.setProgress(10);
					progressBar.setMax(100);
					progressBar.show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Finding ....", Toast.LENGTH_LONG).show();
				}
				SyncContact conn = new SyncContact();
				conn.execute();
			}
		}

		protected String doInBackground(String... params) {
			ContentResolver cr = getContentResolver();

			// Sorted by display name in the device's locale, so loadedList ends up in that order
			// too.
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, "display_name COLLATE LOCALIZED ASC");
			databaseHelper.getPropertyValue((Constant.COUNTRY_CODE_KEY));
			// Cleared so that one run sends only the numbers found in this pass.
			pramMap.clear();
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					try{
						String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								// check if the contact contract have the phone number
							if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

								// query the phone number
								Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[] { contactId }, null);

								// pCur contains all the phone numbers with the contact ID
								String numberType;
								// A contact may have several numbers, and each one becomes its own
								// row.
								while (pCur.moveToNext()) {
									int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
									String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Null numbers and numbers starting with "#" are skipped
									// before any database work.
									if (phoneNumber!=null && !phoneNumber.startsWith("#")) {
										// Maps the platform phone type to the label shown on the
										// row's second line. Any type not listed here becomes
										// "Phone".
										switch (phoneType)
										{
											case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
												numberType = "Mobile";
												break;
											case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
												numberType = "Home";
												break;
											case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
												numberType = "Work";
												break;
											case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
												numberType = "Other";
												break;
											default:
												numberType = "Phone";
											break;
										}

										// The number is normalized with the user's country code
										// before its country is looked up. Spaces are removed only
										// from the copy kept in callerDetails.
										phoneNumber = Util.getPhoneNo(Util.myCountryCode,phoneNumber);
										CallerDetails callerDetails = new CallerDetails();
										callerDetails.setCallerName(name);
										callerDetails.setCallerLocation("0");
										callerDetails.setCallerCountry(Util.getCountry(phoneNumber));
										callerDetails.setCallerPhoneNo(phoneNumber.toString().replace(" ", ""));
										callerDetails.setCallerType("Phone Contact");
										callerDetails.setCallerSubType(numberType);
										// A number already put in pramMap earlier in this pass is
										// skipped, so when two contacts share a non-IMS number,
										// only the first in name order becomes a row. Normalized
										// numbers beginning with "null" are skipped too.
										if (phoneNumber!=null && !phoneNumber.startsWith("null") &&pramMap.get(callerDetails.getCallerPhoneNo())==null){
											CallerDetails storedCaller=databaseHelper.getCallerByPhoneNo(phoneNumber);
											// A stored caller keeps its location. If its number or
											// name differs from the address book, the new values
											// are written back under the stored id with sync
											// action "U". If both match, the stored row is used as
											// it is.
											if (storedCaller!=null){
												callerDetails.setCallerLocation(storedCaller.getCallerLocation());
												if(!callerDetails.getCallerPhoneNo().equals(storedCaller.getCallerPhoneNo()) || !callerDetails.getCallerName().equals(storedCaller.getCallerName())){
													callerDetails.setIsSync("N");
													callerDetails.setCallerId(storedCaller.getCallerId());
													callerDetails.setSyncAction("U");
													databaseHelper.updatedCaller(callerDetails);
												} else {
													callerDetails = storedCaller;
												}
											}else {
												// A new number is inserted with sync action "A" and
												// takes the id the database returns.
												callerDetails.setIsSync("N");
												callerDetails.setSyncAction("A");
												long callerId = databaseHelper.createCaller(callerDetails);
												callerDetails.setCallerId(callerId);
											}
											loadedList.add(callerDetails);

											// Contacts already holding an IMS no are not sent for sync
											if (callerDetails.getCallerLocation()!=null && callerDetails.getCallerLocation().startsWith("#")){
								            } else {
								    			pramMap.put(callerDetails.getCallerPhoneNo(), "N");
								            }
										}
									}
								}
								pCur.close();
							}
						} catch(Exception ee) {
							// A failure on one contact is printed and skipped, and the loop goes
							// on with the next contact.
							ee.printStackTrace();
						}
				}
			}
			cur.close();
			return null;
		}

	}
	
	/**
	 * Sends every number in pramMap to the server and marks the callers it reports as having an
	 * IMS number.
	 */
	public class SyncContact extends AsyncTask<String, Integer, String> {
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			runOnUiThread(new Runnable() {
				public void run() {
					InviteFriendActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							
							// These error strings, an empty reply and replies starting with "NCF"
							// leave the list unchanged. The dialog is still dismissed below.
							if (response != null && !response.equals("Unable to connect")
									&& !(response.equals("Unable to sync"))
									&& !(response.equals("")) && !(response.equals("Unable to sync (Error)"))
									&& !response.startsWith("NCF")) {
								int count = 0;

								// The reply is a list of "phone~imsNo" pairs joined by "^". For
								// example, "111~A^222~B" sets location A on the row with number
								// 111 and location B on the row with number 222.
								StringTokenizer defaultTokenizer = new StringTokenizer(response.trim(), "^");
								while (defaultTokenizer.hasMoreTokens()) {
									String contactDetails = defaultTokenizer.nextToken();
									StringTokenizer contactsTokenizer = new StringTokenizer(contactDetails, "~");
									if (contactsTokenizer.hasMoreTokens()) {
										String phoneNo = contactsTokenizer.nextToken();
										String imsNo = contactsTokenizer.nextToken();
										// Only the first row with a matching number is updated,
										// saved to the database and counted. A phone number with
										// no matching row is ignored.
										for (CallerDetails callerDetails : callerList) {
											if (callerDetails.getCallerPhoneNo().equals(phoneNo)) {
												callerDetails.setCallerLocation(imsNo);
												databaseHelper.updatedCaller(callerDetails);
												++count;
												break;
											}
										}
									}
								}
								
								Toast.makeText(getApplicationContext(), count + " contacts have IMS.", Toast.LENGTH_LONG).show();
								adapter.notifyDataSetChanged();
							}
							try {
								if (progressBar != null)
									progressBar.dismiss();
							} catch (Exception e) {
							}
						}
					});
				}
			});
		}

		protected String doInBackground(String... params) {
			// Joins the keys with "^", so the numbers a, b and c become "a^b^c" in HashMap
			// iteration order. An empty map sends an empty string.
			StringBuffer sb = new StringBuffer();
			for (String num : pramMap.keySet()) {
				if (sb.length()!=0) {
					sb.append("^");
				}
				sb.append(num);
			}
			String response = Util.syncContact(sb.toString());
			return response;
		}

	}
	
	/**
	 * Asks the server to register an invitation for callerPhoneNoStr. Depending on the returned
	 * status, it then sends the SMS, offers to add an existing IMS user, or shows the status.
	 */
	public class invite extends AsyncTask<String, Integer, String> {

		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			runOnUiThread(new Runnable() {
				public void run() {
					InviteFriendActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (progressBar != null) {
									progressBar.dismiss();
								}
							} catch (Exception e) {
							}
						}
					});
					// Only this exact status sends the SMS from this device, with the activation
					// code and the user's IMS number appended to the invitation text.
					if ("IHBS".equals(status)) {
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(callerPhoneNoStr, null,
								Constant.INVITE_MESSAGE + activationCode + ". My IMS no is " + Util.getIMSNo() + ".", null, null);
						Toast.makeText(getApplicationContext(), "Invitation has been sent to " + callerPhoneNoStr,
								Toast.LENGTH_LONG).show();
					} else if(status.contains("no is already joined in IMS.IMS No is ")){
						AlertDialog alertDialog = new AlertDialog.Builder(InviteFriendActivity.this).create();
						alertDialog.setTitle(callerPhoneNoStr+" is already joined in IMS");
						alertDialog.setMessage(status);
						alertDialog.setIcon(R.drawable.person2);
						alertDialog.setButton("Add to Contract", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Takes the last space-separated word of the status and drops its
								// final character. For example, "...IMS No is 5551234." gives
								// "5551234".
								CallerDetails storedCaller = databaseHelper.getCallerByPhoneNo(
										status.substring(status.lastIndexOf(" ") + 1, status.length() - 1));
								// An unknown number opens the new-caller flow, and a known one
								// opens the flow for the stored caller. Either intent may be null,
								// in which case nothing starts.
								if (storedCaller == null) {
									Intent intent = Util.addNewCaller(getApplicationContext(), InviteFriendActivity.this,  status.substring(status.lastIndexOf(" ") + 1, status.length() - 1));
									if (intent!=null){
										startActivity(intent);
									}
								} else {
									Intent intent = Util.addCaller(getApplicationContext(), storedCaller, InviteFriendActivity.this);
									if (intent!=null){
										startActivity(intent);
									}
								}
							}
						});
						alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.setCancelable(true);
						alertDialog.show();
					} else {
						// Any other status, error text included, is shown to the user as it is.
						Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		protected String doInBackground(String... params) {
			// The code is requested first because the invite call needs it, and the field keeps it
			// for the SMS built in onPostExecute. The sender is the user's own number, normalized
			// with their country code.
			activationCode = Util.getValidationCode(Util.getPhoneNo(Util.myCountryCode, Util.myPhoneNo),
					callerPhoneNoStr, "");
			String status = Util.invite(Util.getPhoneNo(Util.myCountryCode, Util.myPhoneNo), callerPhoneNoStr,
					activationCode);
			return status;
		}
	}
	
	/**
	 * Binds CallerDetails rows to item_contact_details. Resource 0 is passed because getView
	 * inflates the layout itself.
	 */
	public class MessageAdapter extends ArrayAdapter<CallerDetails> { 
		public MessageAdapter(Context context, ArrayList<CallerDetails> contactDetailsList) { 
			super(context, 0, contactDetailsList); 
		} 
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			// Get the data item for this position 
			CallerDetails callerDetails = getItem(position); 
			// Check if an existing view is being reused, otherwise inflate the view 
			if (convertView == null) { 
				// A row is inflated only when no recycled view is offered.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false); 
			} 


			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne); 
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo); 
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
			// The IMS number is appended to the name only when the caller has one.
			if (callerDetails.getImsNo()!=null){
				lineOne.setText(callerDetails.getCallerName()+", "+callerDetails.getImsNo()); 
			} else {
				lineOne.setText(callerDetails.getCallerName()); 
			}
			lineTwo.setText(callerDetails.getCallerType() + ", "+callerDetails.getCallerSubType());
			lineThree.setText(callerDetails.getCallerCountry() + ", "+callerDetails.getCallerPhoneNo());
			// The check box is shown for selected callers and hidden for the rest, since a
			// recycled view may still show a previous row's state.
			if (callerDetails.isSelected()){
				isSelected.setSelected(true);
				isSelected.setVisibility(CheckBox.VISIBLE);
			} else {
				isSelected.setVisibility(CheckBox.GONE);
			}
			
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			callIcon.setVisibility(ImageView.GONE);
			
			
			// A caller without a photo gets the next default image, stored on the caller object.
			// It keeps that image on later redraws even though count keeps moving.
			if (callerDetails.getCallerImage()==null){
				Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
						Util.getId()[count]);
				callerDetails.setCallerImage(bitmap);				
			} 
			
			ImageView imsLogo = (ImageView) convertView.findViewById(R.id.imsLogo);
			if (callerDetails.getCallerLocation()!=null && callerDetails.getCallerLocation().startsWith("#")){
				imsLogo.setVisibility(ImageView.VISIBLE);
            } else {
            	imsLogo.setVisibility(ImageView.INVISIBLE);
            }
			
			
			// Cycle through the default contact images
			++count;
			// Wraps count back to 0 after the last default image, so with three images it runs 0,
			// 1, 2, 0. It advances on every row drawn, whether or not an image was assigned.
			if (count>(Util.getId().length-1)){
				count =0 ;
			}
			 
			ImageView calledContactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto); 
			// Each row shows the caller's image cropped by Util.getCroppedBitmap.
			calledContactPhoto.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage())); 
			return convertView; 
			} 
	}


}
