/*
 * Runs the app's two-tab home screen, a Messages tab and a Contacts tab, each hosting its own
 * embedded activity. On creation it builds the tabs and registers a broadcast receiver for sync
 * results. It starts the sync service and loads the connection mode, IMS number and country code
 * from the property store into static state. The receiver either opens the call screen for an
 * incoming call or finds a tab's activity by its tab tag and refreshes it. Action-bar submenus are
 * shown or hidden as the tab changes, and lifecycle callbacks keep Util.IS_USER_ACTIVE current
 * unless Util.HOME_DONT_CHANGE is set.
 */
package com.tortavia.ims.tabactivity;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.account.ManageProfileActivity;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.call.CallActivity;
import com.tortavia.ims.contacts.ContactSearchActivity;
import com.tortavia.ims.contacts.FindFriendActivity;
import com.tortavia.ims.contacts.InviteFriendActivity;
import com.tortavia.ims.contacts.SelectContactActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.receiver.SyncRequestReceiver;
import com.tortavia.ims.service.SyncService;
import com.tortavia.ims.setting.SettingsActivity;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

public class HomeTabActivity extends TabActivity
{

	/**
	 * Set in onCreate; the receiver and the menu handler go through its LocalActivityManager to
	 * reach the tab activities.
	 */
	private TabHost tabHost = null;
	private HomeSyncRequestReceiver receiver;
	private ProgressDialog progressBar;
	/**
	 * These submenu fields stay null until onCreateOptionsMenu runs, and the tab-change listener
	 * dereferences them.
	 */
	private SubMenu searchMenu = null;
	private SubMenu callMenu = null;
	private SubMenu videoCallMenu = null;
	private SubMenu newMessageMenu = null;
	private SubMenu newContactMenu = null;
	private SubMenu newGroupMenu = null;
	private DatabaseHelper databaseHelper;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_tab);
		setupActionBar();
		  
		tabHost = getTabHost();
		 databaseHelper=new DatabaseHelper(getApplicationContext());
		 try{
		// ************* TAB 1 ************* //
		TabHost.TabSpec messagesSpec = tabHost.newTabSpec("Messages");
		// setting Title and Icon for the Tab
		messagesSpec.setIndicator(
				"Messages",
				getResources().getDrawable(R.drawable.blank24));
		// The tab's content is an intent, so the TabHost starts AllMessagesActivity inside this
		// activity and registers it under the tab tag "Messages".
		Intent messagesIntent = new Intent(this, AllMessagesActivity.class);
		messagesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		messagesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		messagesSpec.setContent(messagesIntent);
       
		TabHost.TabSpec contactsSpec = tabHost.newTabSpec("Contacts");
		contactsSpec.setIndicator(
				"Contacts",
				getResources().getDrawable(R.drawable.blank24));
		Intent contactsIntent = new Intent(this, AllContactsActivity.class);
		contactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contactsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contactsSpec.setContent(contactsIntent);
       
		// Adding all TabSpec to TabHost
		tabHost.addTab(messagesSpec); // Adding messages tab
		tabHost.addTab(contactsSpec); // Adding contacts tab
       
		// Showing tab 1 and then tab 0 starts both embedded activities at once. This way
		// getActivity("Contacts") in the receiver finds a running activity before the user ever
		// opens that tab. The change listener is attached later, so these two switches do not
		// reach the still-null menu fields.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
        
        // The bound of 2 matches the two tabs added above; a third tab would need this loop
        // widened to colour its title.
        for(int i=0;i<2;i++)
        {
        		 TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //for Tab Title
                 tv.setTextColor(Color.parseColor("#ffffff"));
               
        }
		
		// Only broadcasts with this action reach the receiver; REFRESH_MESSAGE and
		// REFRESH_CONTACTS are read as extras on that same action, not as separate actions.
		IntentFilter homeSyncFilter=new IntentFilter(HomeSyncRequestReceiver.PROCESS_RESPONSE);
		homeSyncFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new HomeSyncRequestReceiver();
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to this
		// receiver. Older versions require the sender to hold this package's signature permission.
		if(Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(receiver,homeSyncFilter,Context.RECEIVER_NOT_EXPORTED);
		}else
		{
			registerReceiver(receiver,homeSyncFilter,Manifest.permission.C2D_MESSAGE,null);
		}
		
		// Sync is started here, so each creation of the home screen asks the sync service to start
		// again.
		SyncRequestReceiver syncRequestReceiver=new SyncRequestReceiver();
		syncRequestReceiver.startService(getApplicationContext());
		
		// The stored secure-connection setting wins; without one the mode is set to "false".
		String secureConnectionValue=databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
		if(secureConnectionValue!=null)
		{
			ConnectionUtil.setConnectionMode(secureConnectionValue);
		}else
		{
			ConnectionUtil.setConnectionMode("false");
		}
        tabHost.getTabWidget().setStripEnabled(true);
        tabHost.getTabWidget().setRightStripDrawable(R.drawable.blankline);
        tabHost.getTabWidget().setLeftStripDrawable(R.drawable.blankline);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) 
            {
            	// Tab 0 (Messages) shows search and new message, while tab 1 (Contacts) shows new
            	// contact and new group. Call and video call are shown only when Util.CALL and
            	// Util.VIDEO_CALL are set.
            	int i = getTabHost().getCurrentTab();
            	if(i==0)
            	{
            		newGroupMenu.getItem().setVisible(false);
            		newContactMenu.getItem().setVisible(false);
            		newMessageMenu.getItem().setVisible(true);
            		searchMenu.getItem().setVisible(true);
            		videoCallMenu.getItem().setVisible(false);
            		callMenu.getItem().setVisible(false);
                    
            	}else if(i==1)
            	{
            		newGroupMenu.getItem().setVisible(true);
            		newContactMenu.getItem().setVisible(true);
            		newMessageMenu.getItem().setVisible(false);
            		searchMenu.getItem().setVisible(false);
            		if(Util.VIDEO_CALL)
            		{
            			videoCallMenu.getItem().setVisible(true);
            		}else
            		{
            			videoCallMenu.getItem().setVisible(false);
            		}
            		
            		if(Util.CALL)
            		{
            			callMenu.getItem().setVisible(true);
            		}else
            		{
            			callMenu.getItem().setVisible(false);
            		}
            	}

            }
        });
		
        Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
        // On first run the property is missing, so "no" is stored. The local variable stays null
        // in that case, so the update dialog is not shown that time.
        String isUpdateAvailable=databaseHelper.getPropertyValue(Constant.IS_UPDATE_AVAILABLE);
    	if(isUpdateAvailable==null)
		{
    		PropertyConfig updateAvailableConfig=new PropertyConfig();
    		updateAvailableConfig.setKey(Constant.IS_UPDATE_AVAILABLE);
    		updateAvailableConfig.setValue(Constant.NO);
			databaseHelper.createPropertyConfig(updateAvailableConfig);
		}
    	
    	// Calling equals on the constant keeps a null value from throwing.
    	if(Constant.YES.equals(isUpdateAvailable))
    	{
    		AlertDialog alertDialog = new AlertDialog.Builder(HomeTabActivity.this)
					.create();
			alertDialog.setTitle("Update ");
			alertDialog
					.setMessage("New update is available do you want to update now?");
			alertDialog.setIcon(R.drawable.person2);
			alertDialog.setButton("Update", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) 
						{
							try
							{
								progressBar = new ProgressDialog(HomeTabActivity.this.findViewById(R.id.header).getRootView().getContext());
								progressBar.setCancelable(false);
								progressBar.setMessage("Downloading ...");
								progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressBar.setProgress(10);
								progressBar.setMax(100);
								progressBar.show();
							}catch(Exception e)
							{
								Toast.makeText(getApplicationContext(), "Downloading ...", Toast.LENGTH_LONG).show();
							}
							
						}
			});
			// The "Later" handler does nothing, so the button only closes the dialog.
			alertDialog.setButton2("Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
				}
			});
			alertDialog.setCancelable(true);
			alertDialog.show();
    	}
    	
    	String countryCode=databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
    	if(countryCode!=null)
    	{
    		Util.myCountryCode=countryCode;
    	}
		// Entering the home screen marks the user as active and clears the flag that would
		// otherwise keep that state when leaving.
		Util.IS_USER_ACTIVE=true;
		Util.HOME_DONT_CHANGE=false;
    	
	}catch(Exception e)
	{
		// Any failure during setup ends onCreate at the failing step and shows a toast, with the
		// exception text only when Util.DEBUG is set.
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate and keeps the receiver from leaking with
		// the destroyed activity.
		unregisterReceiver(receiver);
		// When HOME_DONT_CHANGE is true, leaving this screen keeps IS_USER_ACTIVE as it is.
		// onResume sets HOME_DONT_CHANGE back to false.
		if(!Util.HOME_DONT_CHANGE)
		Util.IS_USER_ACTIVE=false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.IS_USER_ACTIVE=true;
		Util.HOME_DONT_CHANGE=false;
	}
	@Override
    public void onPause() {
        super.onPause();
        if(!Util.HOME_DONT_CHANGE)
        Util.IS_USER_ACTIVE=false;
        
    }
	@Override
	protected void onStop() {
		super.onStop();
		if(!Util.HOME_DONT_CHANGE)
		Util.IS_USER_ACTIVE=false;
	}
	/**
	 * It is an inner (non-static) class because it uses the enclosing activity's
	 * LocalActivityManager, startActivity and databaseHelper.
	 */
	public class HomeSyncRequestReceiver extends BroadcastReceiver
	{
		public static final String PROCESS_RESPONSE = "com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE";
		public static final String REFRESH_MESSAGE = "com.tortavia.assistant.HomeTabActivity.REFRESH_MESSAGE";
		public static final String REFRESH_CONTACTS = "com.tortavia.assistant.HomeTabActivity.REFRESH_CONTACTS";
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A "type" of "incCall" opens CallActivity and passes on the caller number and
			// message. Every other broadcast is handled as a refresh or a sync result.
			String type = intent.getStringExtra("type");
			if(type!=null && type.equals("incCall"))
			{
				Intent callIntent=new Intent(context, CallActivity.class);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle=new Bundle();
				bundle.putString("type","incCall");
				bundle.putString("callerPhoneNo",intent.getStringExtra("callerPhoneNo"));
				bundle.putString("message",intent.getStringExtra("message"));
				callIntent.putExtras(bundle);
				startActivity(callIntent);
			}
			else
			{
				String refreshMessage=intent.getStringExtra(REFRESH_MESSAGE);
				String refreshContacts=intent.getStringExtra(REFRESH_CONTACTS);
				String pushResponseString=intent.getStringExtra(SyncService.PUSH_RESPONSE_STRING);
				String pullResponseString=intent.getStringExtra(SyncService.PULL_RESPONSE_STRING);
	
				// Only one refresh path runs for each broadcast: REFRESH_MESSAGE wins over
				// REFRESH_CONTACTS. The push and pull strings are looked at only when neither
				// refresh extra is present.
				if(refreshMessage!=null)
				{
					// "Messages" is the tag given to the tab spec in onCreate, which is also the
					// id the TabHost uses for the embedded activity.
					AllMessagesActivity activity =(AllMessagesActivity)getLocalActivityManager().getActivity("Messages");
					if (!activity.isFinishing())
					{
						activity.refreshContent();
					}	
				}else if(refreshContacts!=null)
				{
						AllContactsActivity activity =(AllContactsActivity)getLocalActivityManager().getActivity("Contacts");
						if (!activity.isFinishing())
						{
							activity.refreshContent();
						}
				}
				else
				{
					databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
					// The push response is matched by substring. For example, a response
					// containing either MESSAGE_SENT or MESSAGE_DELIVERED anywhere in it refreshes
					// the Messages tab.
					if (pushResponseString != null && !"".equals(pushResponseString.trim())
							&& (pushResponseString.indexOf(Constant.MESSAGE_SENT)!=-1 || pushResponseString.indexOf(Constant.MESSAGE_DELIVERED)!=-1))
					{
						
						AllMessagesActivity activity =(AllMessagesActivity)getLocalActivityManager().getActivity("Messages");
						if (!activity.isFinishing())
						{
							activity.refreshContent();
							
						}
						
						if(pushResponseString.indexOf(Constant.MESSAGE_SENT)!=-1)
						{
							try {
								Uri.parse("android.resource://" +getPackageName()+"/2131165184");
					         }catch (Exception e) {
					         e.printStackTrace();
					        } 
						}
						
					}
					// The pull check is separate from the push check, so one broadcast carrying
					// both strings can refresh the Messages tab twice.
					if(pullResponseString!= null && !"".equals(pullResponseString.trim()))
					{
						if(pullResponseString.indexOf(Constant.MESSAGE_RECEIVED)!=-1)
						{
							AllMessagesActivity activity =(AllMessagesActivity)getLocalActivityManager().getActivity("Messages");
							if (!activity.isFinishing())
							{
								activity.refreshContent();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the action-bar icon and status bar. On API 21 and later it also gives the task in the
	 * recents list the app name, launcher icon and status-bar colour.
	 */
	private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.ic_transparent);
        actionBar.setDisplayHomeAsUpEnabled(false);
       
        Util.setupStatusBar(this);
        if(Build.VERSION.SDK_INT >= 21) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), bm, getResources().getColor(R.color.statusBarColor));
                setTaskDescription(taskDesc);
            }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		// The submenus are added after inflating menu_home. Their starting visibility matches the
		// Messages tab, which onCreate selects last: search and new message are shown, while call,
		// video call, new contact and new group are hidden.
		callMenu = menu.addSubMenu("Call");
		MenuItem subMenuCallItem = callMenu.getItem();
		subMenuCallItem.setIcon(R.drawable.call24);
		subMenuCallItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		callMenu.getItem().setVisible(false);
		
		videoCallMenu = menu.addSubMenu("Video Call");
		MenuItem subMenuVideoCallItem = videoCallMenu.getItem();
		subMenuVideoCallItem.setIcon(R.drawable.videocall24);
		subMenuVideoCallItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		videoCallMenu.getItem().setVisible(false);
		
		searchMenu = menu.addSubMenu("Search");
		MenuItem subMenuSearchItem = searchMenu.getItem();
		subMenuSearchItem.setIcon(R.drawable.search);
		subMenuSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		newMessageMenu = menu.addSubMenu("New message");
		MenuItem subMenuNewMessageItem = newMessageMenu.getItem();
		subMenuNewMessageItem.setIcon(R.drawable.newmessage);
		subMenuNewMessageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		newContactMenu = menu.addSubMenu("New contact");
		newContactMenu.getItem().setVisible(false);
		MenuItem subMenuNewContactItem = newContactMenu.getItem();
		subMenuNewContactItem.setIcon(R.drawable.newaccount);
		subMenuNewContactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		newGroupMenu = menu.addSubMenu("New group");
		newGroupMenu.getItem().setVisible(false);
		MenuItem subMenuNewGroupItem = newGroupMenu.getItem();
		subMenuNewGroupItem.setIcon(R.drawable.newgroup);
		subMenuNewGroupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action bar item clicks here.
	    int id = item.getItemId();

	    // This first check is a plain if, not part of the chain below, so after it runs the item
	    // is still tested against the else-if chain. The title comparisons below depend on the
	    // exact strings passed to addSubMenu in onCreateOptionsMenu.
	    if(id == R.id.action_invite_friend) {
	    	Intent intent = new Intent(this, InviteFriendActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        
	    }
	    if (id == R.id.action_find_friend) {
	      Intent intent = new Intent(this, FindFriendActivity.class);
	  	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      startActivity(intent);
	     
	    }
	    else if (item.getTitle().equals("New contact"))
	       {	
		  	      // Util.addNewCaller may return null, and then no activity is started.
		  	      Intent intent =Util.addNewCaller(getApplicationContext(),this,"");
		  	      if(intent!=null)
		  	    	  startActivity(intent);
	        }  
	    else if (item.getTitle().equals("New group"))
        {	

		      Intent intent =Util.addGroup(getApplicationContext(),null, this);
		      if(intent!=null)
		    	  startActivity(intent);
        }
	    else if (item.getTitle().equals("Call"))
        {	
			  Intent intent = new Intent(this, SelectContactActivity.class);
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  Bundle bundle=new Bundle();
			  // The "newCall" type sets the call flow apart from the new-message flow below, which
			  // opens the same SelectContactActivity with no type.
			  bundle.putString("type","newCall");
			  intent.putExtras(bundle);
		      startActivity(intent);
        }
	    else if (item.getTitle().equals("Search"))
        {	

		      Intent intent = new Intent(this, ContactSearchActivity.class);
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      startActivity(intent);
        }
	    else if (item.getTitle().equals("New message"))
        {	

			  Intent intent = new Intent(this, SelectContactActivity.class);
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		      startActivity(intent);
        }
	    else if(id == R.id.action_my_profile)
	    {
	    	Intent intent = new Intent(this, ManageProfileActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	    }
	    else if(id == R.id.action_settings)
	    {
	    	Intent intent = new Intent(this, SettingsActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	    }
	    else if(id == -11111)
	    {
	    	// Deletes the stored messages first, then refreshes the Messages tab so it stops
	    	// showing the removed rows.
	    	databaseHelper.clearMessages();
	    	AllMessagesActivity activity =  (AllMessagesActivity)getLocalActivityManager().getActivity("Messages");
	        if (!activity.isFinishing())
	        {
	            activity.refreshContent();
	        }
			Toast.makeText(this, " Message has been cleaned.",
					Toast.LENGTH_SHORT).show();
	    }
	    return super.onOptionsItemSelected(item);
	  }
}
