/*
 * Searches stored callers as the user types and lists the matches, each row showing name, type and
 * subtype, number, a sync icon and a round picture. Each non-empty query runs a database search
 * whose cursor backs a fresh adapter, and the adapter it replaces has its cursor closed. Rows are
 * built by the inner adapter from a CallerDetails read off the current cursor row, and a tap turns
 * that row into a CallerDetails handed to Util.addCaller. Back always goes to the home tab screen.
 */
package com.tortavia.ims.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;

public class ContactSearchActivity extends Activity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
	private ListView myList;
	private DatabaseHelper databaseHelper;
	private SearchView  searchView;
	private ArrayList<String> nameList;
	String source;
	/**
	 * Index into Util's default picture arrays, shared across every getView call so successive
	 * rows that lack a stored picture get different defaults.
	 */
	private int count=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		myList = (ListView) findViewById(R.id.list);
		searchView = (SearchView) findViewById(R.id.search);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		databaseHelper = new DatabaseHelper(this);
		Util.setupStatusBar(this);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		displayResults(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text is skipped, so clearing the field leaves the last results on screen.
		if(!newText.isEmpty()){
			displayResults(newText);
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		returnBack();
	}

	private void returnBack(){
		Intent intent = new Intent(ContactSearchActivity.this, HomeTabActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP: if HomeTabActivity is already in the task, the activities above
		// it, this one included, are finished rather than stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void displayResults(String query) {
		// A null query is swapped for a fixed literal so the search always receives a string.
		Cursor cursor = databaseHelper.searchByInputText(query != null ? query : "@@@@");
		if (cursor != null) {
			String[] from = new String[] { "callerName" };
			int[] to = new int[] { R.id.search_result_text_view };
			Custom_Adapter cursorAdapter = new Custom_Adapter(this, R.layout.list_item, cursor, from, to);
			// The previous search's cursor is closed once its adapter is replaced.
			if (myList.getAdapter() != null)
				((Custom_Adapter) myList.getAdapter()).getCursor().close();
			myList.setAdapter(cursorAdapter);
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// For a cursor adapter the item is the shared cursor moved to the tapped row,
					// so it must be read before anything else moves it.
					Cursor cursor = (Cursor) myList.getItemAtPosition(position);

					CallerDetails callerDetails = getCalerDetails(cursor);
					cursor.getString(cursor.getColumnIndexOrThrow("callerName"));
					// Util.addCaller may return null, in which case the tap does nothing further.
					Intent intent = Util.addCaller(getApplicationContext(), callerDetails, ContactSearchActivity.this);
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Copies one caller row, by column name, into a new CallerDetails; the cursor must already sit
	 * on the wanted row, and the same mapping serves both the click handler and row drawing.
	 */
	public CallerDetails getCalerDetails(Cursor c){
		CallerDetails callerDetails = new CallerDetails();
		callerDetails.setCallerId(c.getLong(c.getColumnIndex("_id")));
		callerDetails.setCallerName(c.getString(c.getColumnIndex("callerName")));
		callerDetails.setCallerLocation(c.getString(c.getColumnIndex("callerLocation")));
		callerDetails.setCallerCountry(c.getString(c.getColumnIndex("callerCountry")));
		callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex("callerPhoneNo")));;
		callerDetails.setCallerType(c.getString(c.getColumnIndex("callerType")));
		callerDetails.setCallerSubType(c.getString(c.getColumnIndex("callerSubType")));
		callerDetails.setIsSync(c.getString(c.getColumnIndex("isSync")));
		callerDetails.setCallerPic(c.getString(c.getColumnIndex("callerPicture")));
		return callerDetails;
	}

	/**
	 * Cursor adapter whose getView builds each row by hand from a CallerDetails instead of the
	 * plain text binding set up through from/to.
	 */
	class Custom_Adapter extends SimpleCursorAdapter {
		private final LayoutInflater inflater;
		private int layout;
		private Context mContext, appContext;
		private Cursor cr;

	    public Custom_Adapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layout = layout;
			this.mContext = context;
			inflater=LayoutInflater.from(context);
			this.cr = c;
		}

		public void bindView(View row, Context ctxt, Cursor cursor) {
			super.bindView(row, ctxt, cursor);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView= LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
			}
	        // getItem moves the cursor to position and returns it, so getCalerDetails reads this
	        // row.
	        Cursor c = (Cursor) getItem(position);
	        TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			ImageView imageView;
      
			CallerDetails callerDetails = getCalerDetails(c);

			lineOne.setText(callerDetails.getCallerName());
			lineTwo.setText(callerDetails.getCallerType()+", "+callerDetails.getCallerSubType());
			lineThree.setText(callerDetails.getCallerPhoneNo());
			
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			// Only an isSync of exactly "N" shows the blank icon; any other value, null included,
			// shows the sync icon.
			if("N".equals(callerDetails.getIsSync())){
				callIcon.setImageResource(R.drawable.blank);
			}else{
				callIcon.setImageResource(R.drawable.sync);
			}
			
			if(callerDetails.getCallerImage() == null){
				if(callerDetails.getCallerPic() != null){
					try {
						// The stored picture is URL-safe Base64; a decode failure is swallowed,
						// leaving the caller's image as it was.
						byte[] decodedString = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if(decodedString != null){
							Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							callerDetails.setCallerImage(decodedByte);
						}
					} catch (Exception e) {}
				}else{
					// Group callers take their default from Util.getGroupId(), others from
					// Util.getId(), both at the shared count index.
					Bitmap profPic = BitmapFactory.decodeResource(getApplicationContext().getResources(),
							Constant.IMS_GROUP.equals(callerDetails.getCallerType()) ? Util.getGroupId()[count] : Util.getId()[count]);
					callerDetails.setCallerImage(profPic);
				}
			}
			count++;
			// Wraps count using the length of Util.getId(): with 5 entries it runs 0,1,2,3,4 then
			// back to 0.
			if(count>Util.getId().length-1){
				count=0;
			}
	        imageView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
	        imageView.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage()));
	        return convertView;
		}
	}
}
