/*
 * Shows a searchable list of contacts from the local database and acts on the one tapped,
 * according to the "type" extra of the launching intent. "forward" asks for confirmation and then
 * hands the contact and the "message" extra to Util.viewMessages. "newCall" opens CallActivity and
 * closes this screen. "addMember" stores the contact as a member of the group whose id is in
 * "message" and posts a group notice. Any other type opens the contact's messages. The same type
 * also picks which query fills callerList, both at start and on each search keystroke;
 * MessageAdapter renders that shared list after each notifyDataSetChanged.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.call.CallActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class SelectContactActivity extends Activity implements
		View.OnClickListener {

	EditText callerName = null;
	private ListView mListView;
	/**
	 * Backing list handed to the adapter; it is only cleared and refilled in place, never
	 * replaced, so the adapter keeps seeing the current contents.
	 */
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	EditText searchText;

	MessageAdapter adapter = null;
	DatabaseHelper databaseHelper;
	CallerDetails callerDetails = null;
	/**
	 * Index into Util.getId() for the default avatar; it advances on every getView call and wraps
	 * back to 0.
	 */
	int count = 0;
	String type;
	/**
	 * In "addMember" mode this holds the group id used for queries and the new membership row; in
	 * "forward" mode it is passed on to Util.viewMessages.
	 */
	String message;
	/**
	 * Parsed with Long.valueOf when a member is added, so a non-numeric value would throw
	 * NumberFormatException there.
	 */
	String groupCallerId = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contacts);
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.setHint("Search ...");
		callerName = (EditText) findViewById(R.id.callerName);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Stored in the field rather than a local because the dialog's positive button
				// reads callerDetails later, when it is pressed.
				callerDetails = (CallerDetails) mListView
						.getItemAtPosition(position);
				if (type != null && "forward".equals(type)) {
					new AlertDialog.Builder(SelectContactActivity.this)
							.setTitle("Message forward")
							.setMessage(
									"Are you sure to forward to "
											+ callerDetails.getCallerName()
											+ "?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Only the number and name are set, which is what
											// Util.viewMessages receives to identify the
											// conversation.
											MessageDetails messageDetails = new MessageDetails();
											messageDetails
													.setNo(callerDetails
															.getCallerPhoneNo());
											messageDetails
													.setCallerName(callerDetails
															.getCallerName());
											Intent intent = Util
													.viewMessages(
															getApplicationContext(),
															messageDetails,
															SelectContactActivity.this,
															type, message);
											if (intent != null) {
												startActivity(intent);
											}
										}
									})
							.setNegativeButton(android.R.string.no, null).show();
				} else if (type != null && "newCall".equals(type)) {
					Intent myIntent = new Intent(SelectContactActivity.this,
							CallActivity.class);
					// The chosen number travels under "callerPhoneNo" with type "newCall", and
					// finish() removes the picker from the back stack.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putString("type", "newCall");
					bundle.putString("callerPhoneNo",
							callerDetails.getCallerPhoneNo());
					myIntent.putExtras(bundle);
					startActivity(myIntent);
					finish();
				} else if (type != null && "addMember".equals(type)) {
					// Membership row for the tapped contact's number, with status "A", isSync "N",
					// isAdmin "N" and createdBy "SELF" as set here.
					GroupDetails groupDetails = new GroupDetails();
					groupDetails.setGroupCallerId(callerDetails
							.getCallerPhoneNo());
					groupDetails.setGroupId(message);
					groupDetails.setStatus("A");
					groupDetails.setIsSync("N");
					groupDetails.setIsAdmin("N");
					groupDetails.setCreatedBy("SELF");
					databaseHelper.createGroupDetails(groupDetails);

					// Group notice addressed to the group id (both toNo and no), sent from
					// Util.getIMSNo() with text "added <phone>"; syncAll runs only after both rows
					// are written.
					MessageDetails messageDetails = new MessageDetails();
					messageDetails.setToNo(message);
					messageDetails.setNo(message);
					messageDetails.setStatus("N");
					messageDetails.setFromNo(Util.getIMSNo());
					messageDetails.setMessage("added "
							+ callerDetails.getCallerPhoneNo());
					messageDetails.setMessageCreatedOn(new Date());
					messageDetails.setMessageType("ON");
					messageDetails.setIsGroupMessage("Y");
					messageDetails.setSentToGroupBy(Util.getIMSNo());
					messageDetails.setIsMe(true);
					messageDetails.setUploading(true);
					databaseHelper.createMessage(messageDetails);
					Util.syncAll(getApplicationContext());
					// The local callerDetails here shadows the field: it is the group's own caller
					// record, looked up by the numeric groupCallerId and passed to Util.addCaller.
					if (groupCallerId != null) {
						CallerDetails callerDetails = databaseHelper
								.getCaller(Long.valueOf(groupCallerId));
						Intent intent = Util.addCaller(
								getApplicationContext(), callerDetails,
								SelectContactActivity.this);
						if (intent != null) {
							startActivity(intent);
						}

					}

				} else {
					// Default mode: open the conversation with the tapped contact.
					MessageDetails messageDetails = new MessageDetails();
					messageDetails.setNo(callerDetails.getCallerPhoneNo());
					messageDetails.setCallerName(callerDetails.getCallerName());

					Intent intent = Util.viewMessages(
							getApplicationContext(), messageDetails,
							SelectContactActivity.this);
					if (intent != null) {
						startActivity(intent);
					}
				}
			}

		});
		// Extras are read after the click listener is installed; this is fine because the listener
		// only reads type, message and groupCallerId when an item is clicked.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type");
			message = extras.getString("message");
			groupCallerId = extras.getString("groupCallerId");
		}
		// The adapter is attached while the list is still empty; the notifyDataSetChanged call
		// after the query makes the loaded rows appear.
		adapter = new MessageAdapter(this, callerList);
		mListView.setAdapter(adapter);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		if (type != null && "addMember".equals(type)) {
			callerList.addAll(databaseHelper
					.getContactsListExceptGroupMember(message));
		} else if (type != null && "newCall".equals(type)) {
			callerList.addAll(databaseHelper.getContactsListWithoutGroup());
		} else {
			callerList.addAll(databaseHelper.getContactsList());
		}
		adapter.notifyDataSetChanged();
		setupActionBar();
		searchText.setVisibility(View.VISIBLE);

		searchText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke clears the list and re-queries; when the text becomes empty, the
				// same unfiltered query used in onCreate for the current mode restores the full
				// list.
				callerList.clear();
				if (searchText.getText() != null
						&& !searchText.getText().toString().equals("")) {
					if (type != null && "addMember".equals(type)) {
						callerList
								.addAll(databaseHelper
										.getContactsListExceptGroupMemberByName(
												message, searchText.getText()
														.toString()));
					} else if (type != null && "newCall".equals(type)) {
						callerList
								.addAll(databaseHelper
										.getContactsListWithoutGroupByName(searchText
												.getText().toString()));
					} else {

						callerList
								.addAll(databaseHelper.getContactsListByName(searchText
										.getText().toString()));
					}
				} else {
					if (type != null && "addMember".equals(type)) {
						callerList
								.addAll(databaseHelper
										.getContactsListExceptGroupMember(message));
					} else if (type != null && "newCall".equals(type)) {
						callerList.addAll(databaseHelper
								.getContactsListWithoutGroup());
					} else {
						callerList
								.addAll(databaseHelper.getContactsList());
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void setupActionBar() {
		Util.setupActionBar(SelectContactActivity.this, getApplicationContext());
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Util.IS_ACTIVE is true only between onResume and onPause of this screen.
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

	/**
	 * Returning true without inflating anything shows an options menu with no items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar home button just finishes; the call still falls through to the
			// superclass result.
			returnBack();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public class MessageAdapter extends ArrayAdapter<CallerDetails> {
		public MessageAdapter(Context context, ArrayList<CallerDetails> users) {
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CallerDetails callerDetails = getItem(position);
			// Rows are recycled: the layout is inflated only when no convertView is supplied, and
			// every field is rewritten below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_contact_details, parent, false);
			}
			TextView lineOne = (TextView) convertView
					.findViewById(R.id.lineOne);

			TextView lineTwo = (TextView) convertView
					.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView
					.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView
					.findViewById(R.id.isSelected);
			lineOne.setText(callerDetails.getCallerName());
			lineTwo.setText(callerDetails.getCallerType() + ", "
					+ callerDetails.getCallerSubType());
			lineThree.setText(callerDetails.getCallerPhoneNo());
			// The checkbox and call icon from the shared row layout are hidden in this picker.
			isSelected.setVisibility(View.GONE);
			ImageView callIcon = (ImageView) convertView
					.findViewById(R.id.callIcon);
			callIcon.setVisibility(View.GONE);

		
				// The bitmap is cached on the CallerDetails object, so decoding happens once per
				// object rather than on every scroll.
				if (callerDetails.getCallerImage() == null) {
					if (callerDetails.getCallerPic() != null) {
						// callerPic is URL-safe Base64 text; if BitmapFactory cannot decode the
						// bytes it returns null, and the default avatar below takes over.
						byte[] decodedString = Base64.decode(
								callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if (decodedString != null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									decodedString, 0, decodedString.length);
							callerDetails.setCallerImage(bitmap);
						}
					}

					// Fall back to a rotating default avatar
					if (callerDetails.getCallerImage() == null) {
						Bitmap bitmap = BitmapFactory
								.decodeResource(getApplicationContext()
										.getResources(),
										Util.getId()[count]);
						callerDetails.setCallerImage(bitmap);
					}
				}
				// count moves on even when the image was already cached, so the default avatar a
				// contact gets depends on rendering order; with three ids, count cycles 0, 1, 2,
				// 0.
				count = count + 1;
				if (count > Util.getId().length - 1) {
					count = 0;
				}

				ImageView contactPhotoView = (ImageView) convertView
						.findViewById(R.id.calledContactPhoto);
				// The stored bitmap is displayed after passing through Util.getCroppedBitmap.
				contactPhotoView.setImageBitmap(Util
						.getCroppedBitmap(callerDetails.getCallerImage()));
			return convertView;
		}
	}

}
