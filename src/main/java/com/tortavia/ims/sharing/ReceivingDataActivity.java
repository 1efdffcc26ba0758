/*
 * Shows the stored contact list so that text or a single image shared from another app can be sent
 * to a chosen contact. onCreate sends the user to WelcomeActivity if no IMS number is stored, and
 * otherwise loads the signed-in state when it is not yet in memory. It then fills the list from
 * DatabaseHelper and reads the incoming intent: a plain-text or image ACTION_SEND sets type to
 * "share" and message to the shared content, while a multiple send or any non-send action ends
 * with a toast and finish(). Tapping a row passes that contact's number and name to
 * Util.viewMessages, adding type and message on the share path, and then closes this screen.
 */
package com.tortavia.ims.sharing;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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
import com.tortavia.ims.bean.ContactDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.SyncService;
import com.tortavia.ims.tabactivity.WelcomeActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReceivingDataActivity extends Activity implements View.OnClickListener {

	private ListView mListView;
	DatabaseHelper databaseHelper;
	EditText  callerName = null;
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	ContactAdapter adapter = null;
	CallerDetails callerDetails = null;
	
	List<GroupDetails> groupContacts;
	/**
	 * type and message are first read from the extras and may then be replaced by handleSendText
	 * or handleSendImage; the row click handler reads them, and type "share" selects the sharing
	 * path.
	 */
	String source, type, message, callerPhoneNoStr;
	boolean isUpdate;
	long callerId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_contacts);
		databaseHelper=new DatabaseHelper(getApplicationContext());		
		
	
		// finish() does not return early, so the rest of onCreate still runs after the redirect to
		// WelcomeActivity; CLEAR_TOP removes any copy of that screen stacked above its existing
		// instance.
		if (databaseHelper.getPropertyValue(Constant.IMS_NO_KEY) == null) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (Util.getIMSNo() == null || "".equals(Util.getIMSNo())) {
			// A share can start the app's process: the signed-in state is loaded as SyncService does
			SyncService.loadSignedInState(databaseHelper);
		}

		callerName = (EditText) findViewById(R.id.callerName);		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				
				// The clicked row's CallerDetails is kept in the field, not a local, so it stays
				// readable after the handler returns.
				callerDetails = (CallerDetails) mListView.getItemAtPosition(pos);

				// Both branches build the same MessageDetails from the row, but only the share
				// branch hands on type and message. Each branch calls finish() even when
				// viewMessages returns null, so a tap always leaves this screen.
				if (type != null && "share".equals(type)) {
					MessageDetails msgDetails = new MessageDetails();
					msgDetails.setNo(callerDetails.getCallerPhoneNo());
					msgDetails.setCallerName(callerDetails.getCallerName());

					Intent intent = Util.viewMessages(getApplicationContext(), msgDetails, ReceivingDataActivity.this, type, message);
					if (intent != null) {
						startActivity(intent);
					}
					finish();
				} else {
					MessageDetails msgDetails = new MessageDetails();
					msgDetails.setNo(callerDetails.getCallerPhoneNo());
					msgDetails.setCallerName(callerDetails.getCallerName());

					Intent intent = Util.viewMessages(getApplicationContext(), msgDetails, ReceivingDataActivity.this);
					if (intent != null) {
						startActivity(intent);
					}
					finish();
				}
			}
		});

		// These extras are read before the ACTION_SEND handling below, so a shared text or stream
		// overrides them. A share that carries neither keeps whatever the extras held, which may
		// be null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type");
			message = extras.getString("message");
		} 

		// The adapter wraps callerList itself, so appending to that list and then calling
		// notifyDataSetChanged is enough to show the rows.
		adapter = new ContactAdapter(this, callerList);
		mListView.setAdapter(adapter);
		
		
		
		databaseHelper=new DatabaseHelper(getApplicationContext());		
		callerList.addAll(databaseHelper.getContactsList());
		adapter.notifyDataSetChanged();
		
		setupActionBar();
		
		
		Intent intent = getIntent();
	    String action = intent.getAction();
	    String contentType = intent.getType();

	    // For example, "text/plain" goes to handleSendText and "image/jpeg" goes to
	    // handleSendImage. Any other content type under ACTION_SEND matches neither branch, so the
	    // list stays open with no share payload set.
	    if (Intent.ACTION_SEND.equals(action) && contentType != null) {
	        if ("text/plain".equals(contentType)) {
	            handleSendText(intent); // Handle text being sent
	        } else if (contentType.startsWith("image/")) {
	            handleSendImage(intent); // Handle single image being sent
	        }
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && contentType != null) {
	    	Toast.makeText(getApplicationContext(), "Format not supported", Toast.LENGTH_LONG).show();
			finish();
	    } else {
	        // Any other intent is not supported
	    	Toast.makeText(getApplicationContext(), "Format not supported", Toast.LENGTH_LONG).show();
			finish();
	    }
	}

	
	/**
	 * Shows a transparent icon and no up arrow, so the bar offers no navigation back from this
	 * screen.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_transparent);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Util.IS_ACTIVE is a shared static flag. It is true only between onResume and onPause of
		// this activity, or of any other activity that sets it.
		Util.IS_ACTIVE = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE = false;

	}

	@Override
	public void onClick(View arg0) {
	}

	private void returnBack() {
		finish();
	}
	
	/**
	 * Only a non-null EXTRA_TEXT switches the screen into share mode. Otherwise type and message
	 * keep their values from the extras.
	 */
	void handleSendText(Intent intent) {
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    if (sharedText != null) {
	    	type = "share";
	    	message = sharedText;
	    }
	}
	
	void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	type = "share";
	    	// The URI is packed into the message string after the "SHARED_IMAGE#" prefix, so the
	    	// message screen can tell a shared image apart from plain text.
	    	message = "SHARED_IMAGE#" + imageUri;
	    }
	}
	
	void handleSendMultipleImages(Intent intent) {
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (imageUris != null) {
	    	type = "share";
	    	message = "Format not supported 1";
	        
	    }
	}
	
	/**
	 * Renders each CallerDetails into item_contact_details, hiding the checkbox and call icon
	 * because this screen only picks a recipient.
	 */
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
				// attachToRoot is false because the ListView adds the returned row itself.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);

			}

			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			final TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			final CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);

			lineOne.setText(callerDetails.getCallerName());
			lineTwo.setText(callerDetails.getCallerType() + ", " + callerDetails.getCallerSubType());
			lineThree.setText(callerDetails.getCallerPhoneNo());
			isSelected.setVisibility(View.GONE);
			
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			callIcon.setVisibility(View.GONE);
			
			// The resolved bitmap is stored on the CallerDetails, so the lookup runs only once per
			// item. It first tries the device contact's photo found by phone number, then falls
			// back to a bundled drawable.
			if (callerDetails.getCallerImage() == null) {
				ContactDetails contactDetails = Util.getContactDisplayNameByNumber(getContext(), callerDetails.getCallerPhoneNo());
				if (contactDetails != null) {
					Bitmap photo = Util.queryContactImage(getApplicationContext(), contactDetails.getContactPhotoId());
					
					if (photo == null) {
						// The fallback drawable comes from the group array for IMS groups and from
						// the plain array otherwise, indexed by the rotating count.
						photo = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				                Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ?  Util.getGroupId()[count] : Util.getId()[count]);	
					}
					callerDetails.setCallerImage(photo);
				} else {
					Bitmap photo = BitmapFactory.decodeResource(getApplicationContext().getResources(),
			                Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ?  Util.getGroupId()[count] : Util.getId()[count]);
					callerDetails.setCallerImage(photo);
				}
			} 
			
			// count advances on every getView call, including rows whose image is already cached,
			// and wraps at the length of Util.getId(). For example, with 5 entries it runs 0 to 4
			// and then returns to 0, so which default picture a row gets depends on the order in
			// which rows are drawn.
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
	 * This counter belongs to the outer activity and is shared by every getView call of its
	 * adapter.
	 */
	int count = 0;
}
