package com.tortavia.ims.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The Class CallHistoryActivity provides UI functions related to caller history.
 * Caller will be able to remove a selected call entry from the list.
 * 
 */
public class CallHistoryActivity extends Activity {

	/** The database helper object. */
	private DatabaseHelper databaseHelper;
	
	/** The m list view. */
	private ListView mListView;
	
	/** The list of call details. */
	private ArrayList<MessageDetails> callList = new ArrayList<MessageDetails>();
	
	/** The back button count. */
	private int backButtonCount = 0;
	
	/** The Msg adapter. */
	private MessageAdapter adapter = null;
	
	/** The msg details. */
	private MessageDetails messageDetails = null;
	
	/** The caller phone no str. */
	String callerPhoneNoStr = null;

	/** The last selected position. */
	private int lastSelectedPos = 0;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_history);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View itemView,
					int position, long id) {
				messageDetails = (MessageDetails) mListView.getItemAtPosition(position);
				// getChildAt counts the rows on screen, from the first visible position.
				View lastView = mListView.getChildAt(lastSelectedPos - mListView.getFirstVisiblePosition());
				if(lastSelectedPos != -1 && lastView != null)
					lastView.setBackgroundColor(Color.WHITE);
				itemView.setBackgroundColor(Color.LTGRAY);
				lastSelectedPos = position;
			}

		});
		Intent intentExtra = getIntent();
		callerPhoneNoStr = intentExtra.getExtras().getString("callerPhoneNo");
		adapter = new MessageAdapter(this, callList);
		mListView.setAdapter(adapter);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		callList.addAll(databaseHelper.getCallDetailsByNo(callerPhoneNoStr));
		adapter.notifyDataSetChanged();
		setupActionBar();
	}

	
	/**
	 * Setup action bar.
	 */
	private void setupActionBar() {
		Util.setupActionBar(this,getApplicationContext());
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_call_history, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_delete_history) {
			if(messageDetails != null) {
				callList.remove(messageDetails);
				databaseHelper.removeMessage(messageDetails.getMessageId());
				View lastView = mListView.getChildAt(lastSelectedPos - mListView.getFirstVisiblePosition());
				if(lastView != null)
					lastView.setBackgroundColor(Color.WHITE);
				lastSelectedPos = -1;
				messageDetails = null;
				adapter.notifyDataSetChanged();
			}
			return true;
		} else if (id == R.id.action_clear_history) {
			for (MessageDetails call : callList) {
				databaseHelper.removeMessage(call.getMessageId());
			}
			Toast.makeText(this, "Call history has been cleared", Toast.LENGTH_SHORT).show();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The Class MessageAdapter.
	 */
	public  class MessageAdapter extends ArrayAdapter<MessageDetails> {
		 
 		/** The sdf. */
 		 SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		/** The sdf1. */
		 SimpleDateFormat sdf1= new SimpleDateFormat("dd-MM-yyyy");
		 
 		  
	        /**
            * Instantiates a new message adapter.
            *
            * @param context the context
            * @param callDetailsList the call details list
            */
           public MessageAdapter(Context context, ArrayList<MessageDetails> callDetailsList) {
	           super(context, 0, callDetailsList);
	       }
	        
	        /* (non-Javadoc)
	    	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	    	 */
	    	@Override
	   	    public View getView(int position, View convertView, ViewGroup parent) {
	           
	       		
		          	// Get the data item for this position
		             MessageDetails item = getItem(position);
		     		
		     		// Check if an existing view is being reused, otherwise inflate the view
		     		if (convertView == null) {
		     			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_call_history, parent, false);
		     		}
		     		
		     		// Lookup view for data population
		             TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
		             TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
		             TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
		             ImageView callImageView = (ImageView) convertView.findViewById(R.id.callIcon);
					 callImageView.setImageResource(R.drawable.call);
		             			
		           
						ImageView contactPhotoView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
						lineOne.setVisibility(View.INVISIBLE);
	 				lineOne.setText("");
				 callImageView.setVisibility(View.GONE);
				contactPhotoView.setImageResource(R.drawable.history);
				lineTwo.setText(sdf1.format(item.getMessageCreatedOn()));
				lineThree.setText(sdf.format(item.getMessageCreatedOn()).substring(11));

		     		return convertView;
		    
	        }

	   
	    }
}
