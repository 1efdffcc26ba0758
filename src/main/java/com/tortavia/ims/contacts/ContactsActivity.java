/*
 * Shows the detail screen for one caller (a number or a group), chosen by the "callerPhoneNo",
 * "source" and "callerId" extras of the starting intent. onCreate loads the caller from
 * DatabaseHelper, fills the header picture, colour and title, and builds a list of ButtonDetails
 * rows; the list's item listener picks an action by matching the tapped row's label text. For
 * groups it also loads the member list, and a tapped member opens a dialog from onCreateDialog
 * whose actions write group changes and a group message to the database and then call
 * Util.syncAll. Changes to the contact list are announced by a REFRESH_CONTACTS broadcast to
 * HomeTabActivity's receiver, sent with the C2D_MESSAGE permission. The callerDetails field is
 * shared by the listeners, adapters and menu handlers, so they act on whatever onCreate left in
 * it.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.AlphaForegroundColorSpan;
import com.tortavia.ims.ButtonDetails;
import com.tortavia.ims.ImageFilters;
import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.activity.CallHistoryActivity;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.ContactDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.ImageUtil;
import com.tortavia.ims.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ContactsActivity";
	/**
	 * Created in onCreate after the button list listener is installed; the listeners only reach it
	 * on a tap, by which time onCreate has finished.
	 */
	DatabaseHelper databaseHelper ;
	/**
	 * Group members backing memberAdapter; filled only when the caller is a group, and "Remove
	 * from group" deletes the tapped member from it.
	 */
	ArrayList<CallerDetails> memberList = new ArrayList<CallerDetails>();	
	
	/**
	 * Stays null unless the caller type is IMS_GROUP; memberListResize and the member actions are
	 * only reached in that case.
	 */
	ContactMessageAdapter memberAdapter = null;
	private TextView membersCount = null;
	private ProgressDialog progressBar;

	/**
	 * Header height made negative and raised by the action bar height, e.g. a 300 px header and a
	 * 112 px bar give -188.
	 */
	private int mMinHeaderTranslation;
	private ListView mListView;
	private ListView mMemberListView;
	private LinearLayout membersHeader;
	
	private AccelerateDecelerateInterpolator mSmoothInterpolator;
	private RectF mRect1 = new RectF();
	private RectF mRect2 = new RectF();
	private int mHeaderHeight;
	
	/**
	 * Caller row id from the intent; -1 or 0 means the number has no saved caller record.
	 */
	long callerId;
	String callerPhoneNoStr;
	String source;
	/**
	 * Starts as an empty record; replaced by the database row when callerId is valid, otherwise
	 * only its phone number is filled in.
	 */
	CallerDetails callerDetails = new CallerDetails();
	/**
	 * The member row last tapped in the member list, read by the actions in the member dialog.
	 */
	CallerDetails memberDetails;
	private TypedValue mTypedValue = new TypedValue();
	private int mActionBarTitleColor;
	/**
	 * Cached action bar height in pixels; 0 means it has not been resolved yet.
	 */
	private int mActionBarHeight;
	/**
	 * Title text for the action bar; stays null when no phone number was passed.
	 */
	private SpannableString mSpannableString;
	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
	private ImageView mHeaderLogo;
	ImageView profilePic;
	/**
	 * Built once by onCreateDialog; later showDialog calls for the same id reuse it.
	 */
	Dialog dialog = null; 
	ListView listView_Actions;
	/**
	 * Action texts for the member dialog; admins get "Make group admin" and "Remove from group"
	 * before "Copy number".
	 */
	ArrayList<String> actionsArrayList;
	ArrayAdapter<String> actionsAdapter;	
	/**
	 * Rotating index into the default picture arrays, advanced on every member row drawn, not tied
	 * to the row position.
	 */
	int count = 0;
	/**
	 * Admin flag from getIsAdmin; any nonzero value adds the group edit buttons, but only exactly
	 * 1 adds the admin member actions.
	 */
	int isAdmin = 0;
	/**
	 * Rows of the main action list in the order they are added during onCreate.
	 */
	ArrayList<ButtonDetails> buttonList = new ArrayList<ButtonDetails>();
	MessageAdapter adapter = null;
	MessageDetails messageDetails = null;
	ImageView contactPhoto = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSmoothInterpolator = new AccelerateDecelerateInterpolator();
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		// Needs getActionBarHeight, which resolves the theme attribute itself, so it works before
		// setContentView.
		mMinHeaderTranslation = -mHeaderHeight + getActionBarHeight();

		setContentView(R.layout.activity_contacts);
		membersHeader = (LinearLayout)findViewById(R.id.membersHeader);
		membersCount =  (TextView)findViewById(R.id.membersCount);
		mListView = (ListView)findViewById(R.id.listview);

		// The adapter is attached while buttonList is still empty; rows are appended below and
		// shown by notifyDataSetChanged after the last one.
		adapter =  new MessageAdapter(this, buttonList);
		mListView.setAdapter(adapter);

		// Chooses the action by the tapped row's label text. Rows whose label is a number, caller
		// type or subtype match no branch, so tapping them does nothing here; the message row is
		// handled by listeners set in MessageAdapter.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ButtonDetails buttonDetails = (ButtonDetails)mListView.getItemAtPosition(position);
				// Exit is confirmed first; exitGroup runs only on the dialog's positive button,
				// and Cancel just closes it.
				if("Exit group".equals(buttonDetails.getLabel())){
					AlertDialog alertDialog = new AlertDialog.Builder(ContactsActivity.this).create();
					alertDialog.setTitle("Exit from group "+callerDetails.getCallerName());
					alertDialog.setMessage("Are you sure to exit from the group ? ");
					alertDialog.setIcon(R.drawable.exit);
					alertDialog.setButton("Exit group", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exitGroup(callerDetails);
						}
					});
					alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.setCancelable(true);
					alertDialog.show();
				}else if("Delete group".equals(buttonDetails.getLabel())){
					AlertDialog alertDialog = new AlertDialog.Builder(ContactsActivity.this).create();
					alertDialog.setTitle("Delete group "+callerDetails.getCallerName());
					alertDialog.setMessage("Are you sure to delete the group ?");
					alertDialog.setIcon(R.drawable.deleter);
					alertDialog.setButton("Delete group", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the group's caller row and every message stored under its
							// number, then asks the home screen to reload its contacts before this
							// screen closes.
							databaseHelper.removeCallers(callerDetails.getCallerId());
							databaseHelper.removeMessageByNo(callerDetails.getCallerPhoneNo());
							Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS, "REFRESH_CONTACTS");
				             sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE);
				             Toast.makeText(getApplicationContext(),  callerDetails.getCallerName()+" has been deleted.", Toast.LENGTH_LONG).show();
				             returnBack();
						}
					});
					alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.setCancelable(true);
					alertDialog.show();
				}else if("Save to contacts".equals(buttonDetails.getLabel())){
					addCaller(false);
				}else if("Update group".equals(buttonDetails.getLabel())){
					Intent intent = Util.addGroup(getApplicationContext(), callerDetails,
							ContactsActivity.this);
					// Util.addGroup can return null, in which case nothing is started.
					if(intent != null){
						startActivity(intent);
					}
				}else if("Add member".equals(buttonDetails.getLabel())){
					Intent intent = new Intent(ContactsActivity.this,
							SelectContactActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The group number travels under the "message" key and the group's row id
					// under "groupCallerId", both as strings, with "type" set to addMember.
					Bundle memberBundle  = new Bundle();
					memberBundle.putString("type", "addMember");
					memberBundle.putString("message", ""+callerDetails.getCallerPhoneNo());
					memberBundle.putString("groupCallerId", ""+callerDetails.getCallerId());
					intent.putExtras(memberBundle);
					startActivity(intent);
				}else if("Update contact".equals(buttonDetails.getLabel())){
					addCaller(true);
				}else if("View call history".equals(buttonDetails.getLabel())){
					viewCallHistory();
				}
			} 
		});

		databaseHelper = new DatabaseHelper(getApplicationContext());
		setupActionBar();
		profilePic = (ImageView)findViewById(R.id.profilePic);
		mHeaderLogo = (ImageView)findViewById(R.id.header_logo);
		mActionBarTitleColor = getResources().getColor(R.color.actionbar_title_color);

		// The starting intent must carry extras; without them getExtras returns null and the next
		// line throws.
		Bundle bundle = getIntent().getExtras();
		callerPhoneNoStr = bundle.getString("callerPhoneNo");
		source = bundle.getString("source");
		callerId = bundle.getLong("callerId");
		// First row, the message button; each branch below sets its label to the phone number, and
		// it is left out for service numbers.
		ButtonDetails buttonDetails = new ButtonDetails();
		buttonDetails.setImageSource(R.drawable.message);
		contactPhoto = (ImageView)findViewById(R.id.contactPhoto);

		if(!Util.isService(callerPhoneNoStr)){
			buttonList.add(buttonDetails);
		}
		boolean isSavedContact = false;
		// A null or empty number skips the whole lookup, leaving the title and pictures unset.
		if(!"".equals(callerPhoneNoStr) && callerPhoneNoStr != null){
			int contactCount = 0;
			ContactDetails contactDetails = null;
			if(callerId != -1 && callerId != 0){
				callerDetails = databaseHelper.getCaller(callerId);
				mSpannableString = new SpannableString(callerDetails.getCallerName());
				buttonDetails.setLabel(callerPhoneNoStr);
				// The cached picture's name drops the number's first character, e.g. "+4470001"
				// becomes PROFILE_PIC_PATH + "4470001.jpg", the same name LoadProfilePic writes.
				String fileName = Util.PROFILE_PIC_PATH+callerPhoneNoStr.substring(1)+".jpg";
				
				File pictureFile = new File(fileName);
				Bitmap bitmap = null;
				// The picture comes from the cached file first, then the Base64 picture stored on
				// the caller, then a default image chosen by caller type.
				if(pictureFile.exists()){
					bitmap = BitmapFactory.decodeFile(fileName);
				}
				if(bitmap != null){
						contactPhoto.setImageBitmap(Util.getCroppedBitmap(bitmap));
						profilePic.setImageBitmap(bitmap);	
				}else if(callerDetails.getCallerPic() != null){
					bitmap = null;
					try{
						// URL_SAFE Base64 decoding; any decoding failure is swallowed and leaves
						// bitmap null, which falls through to the default person image.
						byte[] byteArray = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if(byteArray != null){
							bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);	
						}
					}catch(Exception e){
					}
						
					ImageFilters filtersControl = new ImageFilters();
					if(bitmap != null){
						contactPhoto.setImageBitmap(Util.getCroppedBitmap(bitmap));
						profilePic.setImageBitmap(bitmap);
					}else{
						contactPhoto.setImageResource(R.drawable.person2);
					}
				}else {
					if(Constant.IMS_GROUP.equals(callerDetails.getCallerType())){
						profilePic.setImageResource(R.drawable.groupcontact);
						contactPhoto.setImageResource(R.drawable.group2);
					}else{
						profilePic.setImageResource(R.drawable.contact);
						contactPhoto.setImageResource(R.drawable.person2);
					}
				}
				// Decides later between "Update contact" with call history and "Save to contacts".
				isSavedContact = true;
		
				// The same value is used for width and height, so both the large picture and its
				// header frame are square.
				int pxMargin = Util.getScreenWidthDP(getApplicationContext());
				FrameLayout	headerLayout = (FrameLayout)findViewById(R.id.headerLayout);
				int len = callerDetails.getCallerName().length();	
				// An empty name takes the first colour, as a one-character name does.
				if(len==0){
					len = 1;
				}
				if(len>10){
					len = (len-1)%10+1;
				}
				// Picks the header colour from the name length. Lengths 1 to 10 use entries 0 to
				// 9; a 13 character name gives (13-1) % 10 + 1 = 3 and so uses entry 2.
				headerLayout.setBackgroundColor(Color.parseColor(Util.getColor()[len-1]));
				FrameLayout.LayoutParams parms1 = new FrameLayout.LayoutParams(Math.round(pxMargin),Math.round(pxMargin));
				profilePic.setLayoutParams(parms1);			
				profilePic.setMinimumHeight(Math.round(pxMargin));
				profilePic.setMinimumWidth(Math.round(pxMargin));			
				profilePic.requestLayout();
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(Math.round(pxMargin), Math.round(pxMargin));
				headerLayout.setLayoutParams(parms);			
				headerLayout.setMinimumHeight(Math.round(pxMargin));
				headerLayout.setMinimumWidth(Math.round(pxMargin));
				headerLayout.requestLayout();
				
				// Second row shows the caller type and the third its subtype; the subtype row is
				// left out for groups.
				ButtonDetails buttonDetails1 = new ButtonDetails();
				buttonDetails1.setImageSource(R.drawable.group);
				buttonDetails1.setLabel(callerDetails.getCallerType());
				if(!Util.isService(callerPhoneNoStr)){
					buttonList.add(buttonDetails1);
				}
				ButtonDetails buttonDetails2 = new ButtonDetails();
				buttonDetails2.setImageSource(R.drawable.blank);
				buttonDetails2.setLabel(callerDetails.getCallerSubType());
				if(!Constant.IMS_GROUP.equals(callerDetails.getCallerType()) && !Util.isService(callerPhoneNoStr)){
					buttonList.add(buttonDetails2);	
				}
			}else if(contactCount == 0){
				// Number not saved as a caller
				CallerDetails knownCaller = databaseHelper.getCallerByLocation(callerPhoneNoStr);
				// The title prefers a name found by getCallerByLocation for this number and falls
				// back to the raw number.
				if(knownCaller != null){
					mSpannableString = new SpannableString(knownCaller.getCallerName());
				}else{
					mSpannableString = new SpannableString(callerPhoneNoStr);
				}
				buttonDetails.setLabel(callerPhoneNoStr);
				callerDetails.setCallerPhoneNo(callerPhoneNoStr);
			}else{
				callerDetails.setCallerPhoneNo(callerPhoneNoStr);
				callerDetails.setCallerName(contactDetails.getContactName());
				mSpannableString = new SpannableString(contactDetails.getContactName());
				buttonDetails.setLabel(callerPhoneNoStr);
				Bitmap bitmap = Util.queryContactImage(getApplicationContext(), contactDetails.getContactPhotoId());
				if(bitmap != null){
					contactPhoto.setImageBitmap(Util.getCroppedBitmap(bitmap));
					profilePic.setImageBitmap(bitmap);	
				}else{
					contactPhoto.setImageResource(R.drawable.person2);
				}
			}
		}
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(mActionBarTitleColor);
		// Forces callerDetails to carry the number from the intent in every branch, so the actions
		// below use that number even when the stored record differs.
		callerDetails.setCallerPhoneNo(callerPhoneNoStr);
		if(Constant.IMS_GROUP.equals(callerDetails.getCallerType()) && !Util.isService(callerPhoneNoStr)){
			// Checks whether this device's own number is an admin of the group.
			isAdmin = (int) databaseHelper.getIsAdmin(callerPhoneNoStr, Util.getIMSNo());
			if(isAdmin != 0){
				ButtonDetails buttonDetails1 = new ButtonDetails();
				buttonDetails1.setLabel("Add member");
				buttonDetails1.setImageSource(R.drawable.accountp);
				buttonList.add(buttonDetails1);
				buttonDetails1 = new ButtonDetails();
				buttonDetails1.setLabel("Update group");
				buttonDetails1.setImageSource(R.drawable.contactupdate);
				buttonList.add(buttonDetails1);
			}
		}else{
			if(!Util.isService(callerPhoneNoStr)){
			ButtonDetails buttonDetails1 = new ButtonDetails();
			// Saved callers get "Update contact" plus "View call history"; unsaved numbers get
			// "Save to contacts" and no history row.
			if(isSavedContact){
				buttonDetails1.setLabel("Update contact");
				buttonDetails1.setImageSource(R.drawable.contactupdate);
			}else{
				buttonDetails1.setLabel("Save to contacts");
				buttonDetails1.setImageSource(R.drawable.contacts);	
			}
			buttonList.add(buttonDetails1);
			if(isSavedContact){
				ButtonDetails historyButton = new ButtonDetails();
				historyButton.setLabel("View call history");
				historyButton.setImageSource(R.drawable.history);
				buttonList.add(historyButton);
			}
		}
		}
		// Shows all rows added since the adapter was attached.
		adapter.notifyDataSetChanged();
		mMemberListView = (ListView)findViewById(R.id.groupMembersList);
		mMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The tapped member is kept apart from callerDetails, the contact this screen opened
				// with, so only the member actions act on it.
				memberDetails = (CallerDetails)mMemberListView.getItemAtPosition(position);
				if(memberDetails != null){
					// showDialog must come first: on the first tap it runs onCreateDialog, which
					// assigns listView_Actions used on the next line.
					showDialog(1);
					actionsAdapter = new ListActionAdapter(getApplicationContext(), R.layout.list_actions, actionsArrayList);
					listView_Actions.setAdapter(actionsAdapter);
				}
			} 
		});
		boolean existInGroup = false;
		if(Constant.IMS_GROUP.equals(callerDetails.getCallerType())){
			memberAdapter = new ContactMessageAdapter(this, memberList);
			mMemberListView.setAdapter(memberAdapter);
			// Members are added after the adapter is attached and shown by the
			// notifyDataSetChanged further down.
			memberList.addAll(databaseHelper.getGroupMembers(callerPhoneNoStr));

			// Looks for this device's own number among the members to know if the user still
			// belongs to the group.
			for (CallerDetails member : memberList) {
				if(Util.getIMSNo().equals(member.getCallerPhoneNo())){
					existInGroup = true;
					break;
				}
			}
			// callerDetails here is the group record. Exit is offered to members of "PUBLIC" groups
			// only.
			if(existInGroup){
				if(callerDetails != null && "PUBLIC".equals(callerDetails.getCreatedBy())){
					buttonDetails = new ButtonDetails();
					buttonDetails.setLabel("Exit group");
					buttonDetails.setImageSource(R.drawable.exit);
					buttonList.add(buttonDetails);
				}
			}else{
				buttonDetails = new ButtonDetails();
				buttonDetails.setLabel("Delete group");
				buttonDetails.setImageSource(R.drawable.deleter);
				buttonList.add(buttonDetails);
			}
			memberAdapter.notifyDataSetChanged();
			membersHeader.setVisibility(View.VISIBLE);
			// Shows membership against the limit, e.g. 5 members give "5 of " followed by
			// MAX_MEMBER_COUNT.
			membersCount.setText((memberList.size() )+" of "+Constant.MAX_MEMBER_COUNT);
		}else{
			mMemberListView.setVisibility(View.GONE);
			membersHeader.setVisibility(View.GONE);
		}
		// Sets the list's height to the sum of its measured rows plus the dividers between them,
		// so every row shows at once; three 120 px rows with 2 px dividers give 360 + 2 * 2 = 364
		// px.
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, mListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight + (mListView.getDividerHeight() * (adapter.getCount() - 1));
		mListView.setLayoutParams(params);
		mListView.requestLayout();
		if(Constant.IMS_GROUP.equals(callerDetails.getCallerType())){
			memberListResize();
		}
		// clamp(-4, 0, 1) gives 0; setTitleAlpha does not use its argument and just puts
		// mSpannableString in the action bar.
		setTitleAlpha(clamp(-4.0F, 0.0F, 1.0F));
		// Built before any member tap can reach the dialog, which reads this list through
		// ListActionAdapter.
		actionsArrayList = new ArrayList<String>();
		if(isAdmin == 1){
			actionsArrayList.add("Make group admin");
			actionsArrayList.add("Remove from group");
		}
		actionsArrayList.add("Copy number");
		// Tapping the large picture fetches the caller's picture in LoadProfilePic, which
		// dismisses the spinner when it finishes.
		profilePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					progressBar = new ProgressDialog(findViewById(R.id.contactPhoto).getRootView().getContext());
					progressBar.setCancelable(true);
					progressBar.setMessage("Updating ...");
					progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressBar.setProgress(10);
					progressBar.setMax(100);
					progressBar.show();	 
				}catch(Exception e){
					// If the progress dialog cannot be shown, a toast stands in for it and the
					// fetch still starts.
					Toast.makeText(getApplicationContext(),  "Updating ....", Toast.LENGTH_LONG).show();
				}
				// Loads the picture of the contact or group this screen is for.
				new LoadProfilePic().execute(new String[]{callerDetails.getCallerPhoneNo()});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared flag is true only while this screen is in the foreground.
		Util.IS_ACTIVE = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE = false;
	}	
	
	private void setupListView() {
	
	}
	
	private void returnBack(){
		// Clears the shared flag before finishing, since onPause may not have run yet.
		Util.IS_ACTIVE = false;
		finish();
	}
	
	 /**
	  * The id passed as showDialog(1) from the member list listener.
	  */
	 static final int CUSTOM_DIALOG_ID1 = 1;

	    /**
	     * Builds the member action dialog once. Its listener reads memberDetails at tap time, so
	     * the same dialog acts on whichever member was tapped last; other ids return whatever
	     * dialog already holds.
	     */
	    protected Dialog onCreateDialog(int id) 
	    {
	        switch(id) 
	        {
	        case CUSTOM_DIALOG_ID1:

	            dialog = new Dialog(this);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            dialog.getWindow().setBackgroundDrawable(new 
	                     ColorDrawable(android.graphics.Color.TRANSPARENT));
	             dialog.setContentView(R.layout.list_actions);
	             
	             listView_Actions = (ListView) dialog.findViewById(R.id.listView_Actions);
	            
	            listView_Actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			      		// Matches the tapped action by its text, the same strings put in
			      		// actionsArrayList in onCreate.
			      		String action = (String)listView_Actions.getItemAtPosition(position);
			      		if("Copy number".equals(action)){
			      			Util.copyToClipboard(getApplicationContext(), memberDetails.getCallerPhoneNo());
			      			 Toast.makeText(getApplicationContext(),  "Number copied", Toast.LENGTH_LONG).show();
			      		}else if("Make group admin".equals(action)){
			      			// Marks the member as admin in the group table with status "U" and
			      			// unsynced, then flags the member row itself so its admin icon appears
			      			// once the adapter refreshes.
			      			GroupDetails groupDetails = new GroupDetails(); 
							groupDetails.setGroupCallerId(memberDetails.getCallerPhoneNo());
							groupDetails.setGroupId(callerPhoneNoStr);
							groupDetails.setStatus("U");
							groupDetails.setIsAdmin("Y");
							groupDetails.setIsSync("N");
							groupDetails.setCreatedBy("SELF");
							databaseHelper.updateGroupDetails(groupDetails);
							memberDetails.setIsAdmin("Y");
							// Queues a group message announcing the change, marked as uploading,
							// which Util.syncAll then sends along with the unsynced group row.
							MessageDetails messageDetails = new MessageDetails();
							messageDetails.setToNo(callerPhoneNoStr);
							messageDetails.setNo(callerPhoneNoStr);
							messageDetails.setStatus("N");
							messageDetails.setFromNo(Util.getIMSNo());
							messageDetails.setMessage("make "+memberDetails.getCallerPhoneNo()+" group admin");
							messageDetails.setMessageCreatedOn(new Date());
							messageDetails.setMessageType("ON");
							messageDetails.setIsMe(true);
							messageDetails.setIsGroupMessage("Y");
							messageDetails.setSentToGroupBy(Util.getIMSNo());
							messageDetails.setUploading(true);
							databaseHelper.createMessage(messageDetails);
							memberAdapter.notifyDataSetChanged();
							Util.syncAll(getApplicationContext());
			      		}else if("Remove from group".equals(action)){
			      			// Marks the member's group row with status "D", unsynced and not
			      			// admin, before removing it from the on-screen list.
			      			GroupDetails groupDetails = new GroupDetails(); 
							groupDetails.setGroupCallerId(memberDetails.getCallerPhoneNo());
							groupDetails.setGroupId(callerPhoneNoStr);
							groupDetails.setStatus("D");
							groupDetails.setIsSync("N");
							groupDetails.setIsAdmin("N");
							groupDetails.setCreatedBy("SELF");
							databaseHelper.updateGroupDetails(groupDetails);
							// The member leaves the list and the count, and memberListResize
							// shrinks the list height to match.
							memberList.remove(memberDetails);
							membersCount.setText((memberList.size() )+" of "+Constant.MAX_MEMBER_COUNT);
							MessageDetails messageDetails = new MessageDetails();
							messageDetails.setToNo(callerPhoneNoStr);
							messageDetails.setNo(callerPhoneNoStr);
							messageDetails.setStatus("N");
							messageDetails.setFromNo(Util.getIMSNo());
							messageDetails.setMessage("removed "+memberDetails.getCallerPhoneNo());
							messageDetails.setMessageCreatedOn(new Date());
							messageDetails.setMessageType("ON");
							messageDetails.setIsMe(true);
							messageDetails.setUploading(true);
							messageDetails.setIsGroupMessage("Y");
							messageDetails.setSentToGroupBy(Util.getIMSNo());
							databaseHelper.createMessage(messageDetails);
							memberAdapter.notifyDataSetChanged();
							memberListResize();
							Util.syncAll(getApplicationContext());
			      		} 
			      	// The dialog closes after any tap, whether or not the text matched an action.
			      	dialog.cancel();
			        }
			      });
	            
	            break;
	        default:
	            break;
	         }

	        return dialog;
	    }
	    
	    /**
	     * Opens call history for the number held in callerDetails.
	     */
	    private void viewCallHistory(){
	    	Intent intent = new Intent(this, CallHistoryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle  = new Bundle();
			bundle.putString("callerPhoneNo", callerDetails.getCallerPhoneNo());
			intent.putExtras(bundle);
			startActivity(intent);
	    }
	    
	    /**
	     * Same height sizing as the main list in onCreate, applied to the member list; called
	     * again after a member is removed so the list shrinks.
	     */
	    private void memberListResize(){
	    	int totalHeight = 0;
			for (int i = 0; i < memberAdapter.getCount(); i++) {
				View listItem = memberAdapter.getView(i, null, mMemberListView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		    ViewGroup.LayoutParams params = mMemberListView.getLayoutParams();
		    params.height = totalHeight + (mMemberListView.getDividerHeight() * (memberAdapter.getCount() - 1));
		    mMemberListView.setLayoutParams(params);
		    mMemberListView.requestLayout();
	    }
	    /**
	     * Marks this device's own number as deleted from the group, with the group id taken from
	     * the passed record, then broadcasts a contact refresh.
	     */
	    private void exitGroup(CallerDetails callerDetails){
			GroupDetails groupDetails = new GroupDetails(); 
			groupDetails.setGroupCallerId(Util.getIMSNo());
			groupDetails.setGroupId(callerDetails.getCallerPhoneNo());
			groupDetails.setStatus("D");
			groupDetails.setIsSync("N");
			groupDetails.setCreatedBy(Util.getIMSNo());
			databaseHelper.updateGroupDetails(groupDetails);
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS, "REFRESH_CONTACTS");
             sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE);
			 // Tells the group the user left with an "exit" message; callerPhoneNoStr equals the
			 // group's number because onCreate copied it into callerDetails.
			 MessageDetails messageDetails = new MessageDetails();
			 messageDetails.setToNo(callerPhoneNoStr);
			 messageDetails.setNo(callerPhoneNoStr);
			 messageDetails.setStatus("N");
			 messageDetails.setFromNo(Util.getIMSNo());
			 messageDetails.setMessage("exit");
			 messageDetails.setMessageCreatedOn(new Date());
			 messageDetails.setMessageType("ON");
			 messageDetails.setIsGroupMessage("Y");
			 messageDetails.setSentToGroupBy(Util.getIMSNo());
			 messageDetails.setIsMe(true);
			 messageDetails.setUploading(true);
			 databaseHelper.createMessage(messageDetails);
			 Toast.makeText(getApplicationContext(),  "You has been exited from "+callerDetails.getCallerName(), Toast.LENGTH_LONG).show();
			Util.syncAll(getApplicationContext());
			// Returns to the home tab, clearing the activities above it, and closes this screen.
			Intent homeIntent = new Intent(this, HomeTabActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(homeIntent);
    		finish();
		}
	
	/**
	 * Fetches a caller's picture off the main thread and, on success, shows it, caches it to a
	 * file and stores a thumbnail on the saved caller.
	 */
	public class LoadProfilePic extends AsyncTask<String, Integer, String> {
	    String phoneNo = "";
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			runOnUiThread(new Runnable() {
			     public void run() {
			     	try{
				     	if(progressBar != null){
			     		progressBar.dismiss();	
			     	}
			     	}catch(Exception e){}
			     }
			});
			// These results mean the fetch failed, and like "Unable to get (Error)" they leave the
			// screen and stored data unchanged.
			if(result == null || result.equals("Unable to get") || result.equals("Unable to connect") || result.equals("")){
			}else if(!result.equals("Unable to get (Error)")){
				
					try{
			    		// The server result is URL_SAFE Base64; any exception in the steps below
			    		// is swallowed, so a bad result leaves whatever was already updated.
			    		byte[] byteArray = Base64.decode(result.getBytes(), Base64.URL_SAFE);
						if(byteArray != null){
							Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);
							contactPhoto.setImageBitmap(Util.getCroppedBitmap(bitmap));
							profilePic.setImageBitmap(bitmap);		
							// Uses the same file name as onCreate, so the next time this screen
							// opens it loads the picture from disk.
							String fileName = Util.PROFILE_PIC_PATH+phoneNo.substring(1)+".jpg";
							try {
								File file = new File(fileName);
						        OutputStream fOut = new FileOutputStream(file);
						        fOut.write(byteArray);
						        fOut.flush();
						        fOut.close();
						    } catch (Exception e) {
						        e.printStackTrace();
						    }
						    
						    CallerDetails savedCaller = databaseHelper.getCallerByPhoneNo(phoneNo);
							if (bitmap != null && savedCaller != null) {
								// Stores a 300 by 300 encoded thumbnail on the saved caller;
								// numbers with no caller row only get the file.
								String encodedImage = ImageUtil.getEncodedThumbnail(getApplicationContext(),
										bitmap, fileName, 300, 300, "");
								savedCaller.setCallerPic(encodedImage);
							}
							 if(savedCaller != null){
								 databaseHelper.updatedCallerPic(savedCaller);
							 }
							 Intent broadcastIntent = new Intent();
				             broadcastIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
				             broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				             broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS, "REFRESH_CONTACTS");
				             sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE); 
						}else{
							Toast.makeText(getApplicationContext(),  "Unable to update.", Toast.LENGTH_LONG).show();
						}
					}catch(Exception e){
					}
	
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in the field so onPostExecute can name the cache file and find the caller.
			phoneNo = params[0];
			String result = Util.getProfilePic(params[0], false);
			return result;
		}
	}
	/**
	 * Draws the main action rows with the label text and icon from each ButtonDetails.
	 */
	public class MessageAdapter extends ArrayAdapter<ButtonDetails>{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		public MessageAdapter(Context context, ArrayList<ButtonDetails> buttonDetailsList) {
			super(context, 0 , buttonDetailsList);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			final ButtonDetails buttonDetails = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_button_details, parent, false);
			}
			TextView textButton = (TextView) convertView.findViewById(R.id.textButton);
			ImageView callImageView = (ImageView) convertView.findViewById(R.id.imageView);

			textButton.setText(buttonDetails.getLabel());
			callImageView.setImageResource(buttonDetails.getImageSource());
			// Only the message row, recognised by its icon, gets click listeners; both the label
			// and the icon open the conversation built from callerDetails.
			if(buttonDetails.getImageSource() == R.drawable.message){
				textButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MessageDetails messageDetails = new MessageDetails();
						messageDetails.setNo(callerDetails.getCallerPhoneNo());
						messageDetails.setCallerName(callerDetails.getCallerName());
						messageDetails.setCallerType(callerDetails.getCallerType());
						messageDetails.setCallerId(callerDetails.getCallerId());
						// Util.viewMessages can return null, in which case nothing is started.
						Intent intent = Util.viewMessages(getApplicationContext(), messageDetails,
								ContactsActivity.this);
						
						if(intent != null){
							startActivity(intent);
						}
					}
				});
				callImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MessageDetails messageDetails = new MessageDetails();
						messageDetails.setNo(callerDetails.getCallerPhoneNo());
						messageDetails.setCallerName(callerDetails.getCallerName());
						messageDetails.setCallerType(callerDetails.getCallerType());
						messageDetails.setCallerId(callerDetails.getCallerId());
						Intent intent = Util.viewMessages(getApplicationContext(), messageDetails,
								ContactsActivity.this);
						if(intent != null){
							startActivity(intent);
						}
					}
				});
			}
			return convertView;
		}
	}
	/********************************************************************************************************************************
	 * Class handles member action list
	 ********************************************************************************************************************************/
	public class ListActionAdapter extends ArrayAdapter<String>{
		 public ListActionAdapter(Context context, int textViewResourceId, 
	                ArrayList<String> actionsArrayList) {
	            super(context, textViewResourceId, actionsArrayList);
	        }
	 
	        @Override
	        public View getView(final int position, final View convertView, ViewGroup parent) {
	 
	            View v = convertView;
	 
	            LayoutInflater vi =
		              (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            // A new view is inflated on every call, so appending the text never adds to
		            // earlier text.
		            v = vi.inflate(R.layout.list_action_item, null);
	 
		            TextView lblContactAction = (TextView)v.findViewById(R.id.txtContactAction);
		            lblContactAction.append(actionsArrayList.get(position));
	 
	            return v;
	 
	        }
	}
	/********************************************************************************************************************************
	 * Class handles group member list
	 ********************************************************************************************************************************/
	public class ContactMessageAdapter extends ArrayAdapter<CallerDetails>{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		public ContactMessageAdapter(Context context, ArrayList<CallerDetails> contactDetailsList) {
			super(context, 0 , contactDetailsList);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			final CallerDetails callerDetails = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
			}
			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
			
			lineOne.setText(callerDetails.getCallerName());
			lineTwo.setText(callerDetails.getCallerType()+(("IMS".equals(callerDetails.getCallerType()) ? ", "+callerDetails.getCallerSubType()  : ""))) ;
			lineThree.setText(callerDetails.getCallerPhoneNo());
			// The selection checkbox is hidden on this screen, though its state is still kept in
			// step with the member record.
			isSelected.setVisibility(View.GONE);
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			if("Y".equals(callerDetails.getIsAdmin())){
				callIcon.setImageResource(R.drawable.admin);
			}else{
				callIcon.setImageResource(R.drawable.blank);
			}
			callIcon.setVisibility(View.VISIBLE);
			if (callerDetails.isSelected()) {
				isSelected.setChecked(true);
			} else {
				isSelected.setChecked(false);
			}
			isSelected.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
				    if (((CheckBox) v).isChecked()) {
				    	callerDetails.setSelected(true);
				    } else {
				    	callerDetails.setSelected(false);
				    }
				  }
			});
			ImageView contactPhotoView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
			// A stored picture is decoded from URL_SAFE Base64; decoding errors are swallowed and
			// leave the member's previous image in place.
			if(callerDetails.getCallerPic() != null){
					try{
			    		byte[] byteArray = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if(byteArray != null){
							Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);
							callerDetails.setCallerImage(bitmap);
						}
					}catch(Exception e){
					}
			}else{
				// Without a stored picture a default is picked from the group or person array by
				// the shared count, not by the row position.
				Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), (Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ? Util.getGroupId()[count] : Util.getId()[count]));
		    	callerDetails.setCallerImage(bitmap);
			}
					contactPhotoView.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage()));
					count++;
					// count wraps by the length of Util.getId(), e.g. with 5 entries it runs 0 to
					// 4 and back to 0; the group array is indexed with the same bound.
					if(count>Util.getId().length-1){
						count = 0;
					}
			return convertView;
			
		}
	}

	private void setTitleAlpha(float alpha) {
		getActionBar().setTitle(mSpannableString);
	}
	/**
	 * Limits value to the range min to max, e.g. clamp(1.7, 0, 1) gives 1 and clamp(0.5, 0, 1)
	 * gives 0.5.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(value, max));
	}

	@SuppressWarnings("unused")
	private void interpolate(View view1, View view2, float interpolation) {
		getOnScreenRect(mRect1, view1);
		getOnScreenRect(mRect2, view2);

		float scaleX = 1.5F + (mRect2.width() / mRect1.width() - 1) * interpolation;
		float scaleY = 1.0F + (mRect2.height() / mRect1.height() - 1) * interpolation;
		float translationX = 0.5F * (interpolation * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
		float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));

		view1.setTranslationY(10);
	}

	/**
	 * Fills the given rect with the view's bounds in its parent's coordinates and returns that
	 * same object.
	 */
	private RectF getOnScreenRect(RectF rect, View view) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return rect;
	}

	private void setupActionBar() {
		Util.setupActionBar(this,getApplicationContext());
	}
	public void onClick(View v) {
				
	}
	
	private ImageView getActionBarIconView() {
		return (ImageView) findViewById(android.R.id.home);
	}

	/**
	 * Resolved from the theme once and cached; e.g. 56 dp at a density of 2 gives 112 px.
	 */
	public int getActionBarHeight() {
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}
		getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true);
		mActionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, getResources().getDisplayMetrics());
		return mActionBarHeight;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contacts, menu);
		MenuItem removeContactMenuItem = menu.findItem(R.id.removeContact);
		// "Remove contact" is shown when callerId is not -1 and the caller is not a group.
		if(callerId != -1 && (callerDetails == null || !callerDetails.getCallerType().equals(Constant.IMS_GROUP))){
			removeContactMenuItem.setVisible(true);
		}else{
			removeContactMenuItem.setVisible(false);
			
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true; 

		int id = item.getItemId();
		// Finishing does not return early; the checks below still run and the method returns true.
		if (id == android.R.id.home) {
			finish();
		}
		if(id == R.id.actionCopyNumber){
			Util.copyToClipboard(getApplicationContext(), callerDetails.getCallerPhoneNo());
			Toast.makeText(getApplicationContext(),  "Number copied", Toast.LENGTH_LONG).show();
		}else if(id == R.id.removeContact){
			// A contact that belongs to any group is kept as a "Group Contact" marked for sync
			// update, so the group still knows its member, rather than deleted.
			List<GroupDetails> groups = databaseHelper.getGroupIdByContactId(callerDetails.getCallerPhoneNo());
			if(groups.size() > 0 && !Constant.IMS_GROUP.equals(callerDetails.getCallerType())){
				callerDetails.setCallerSubType("Group Contact");
				callerDetails.setIsSync("Y");
				callerDetails.setSyncAction("U");
				databaseHelper.updatedCaller(callerDetails);
			}else{
				// A caller added locally ("A") and never synced is removed outright; anything the
				// server knows of goes through deleteCallers instead.
				if("A".equals(callerDetails.getSyncAction()) && !"Y".equals(callerDetails.getIsSync())){
					databaseHelper.removeCallers(callerDetails.getCallerId());
				}else{
					databaseHelper.deleteCallers(callerDetails.getCallerId());
				}
			}
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_CONTACTS, "REFRESH_CONTACTS");
            sendBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE);
            Toast.makeText(getApplicationContext(),  callerDetails.getCallerName()+" has been removed.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, HomeTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();
		}else {
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	/**
	 * Opens the caller editor with the current caller's fields, or blank new-caller extras with id
	 * -1 when callerDetails is null; isUpdate tells the editor whether to update.
	 */
	private void addCaller(boolean isUpdate){
		Intent intent = new Intent(this, CreateCallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle  = new Bundle();
        bundle.putString("source", source);
        if(callerDetails == null){
        	bundle.putLong("callerId", -1);
        	bundle.putString("callerPhoneNo", "");
		    bundle.putString("callerName", "");
		    bundle.putString("type", "");
		    bundle.putString("subType", "");
		    bundle.putString("country", "");
		    bundle.putString("location", "");
		    bundle.putBoolean("update", false);
        }else{
        	 bundle.putLong("callerId", callerDetails.getCallerId());
        	 bundle.putString("callerPhoneNo", callerDetails.getCallerPhoneNo());
 		    bundle.putString("callerName", callerDetails.getCallerName());
 		    bundle.putString("type", callerDetails.getCallerType());
 		    bundle.putString("subType", callerDetails.getCallerSubType());
 		    bundle.putString("country", callerDetails.getCallerCountry());
 		    bundle.putString("location", callerDetails.getCallerLocation());
 		    bundle.putBoolean("update", isUpdate);
        }
        intent.putExtras(bundle);
        startActivity(intent);
	}
}
