/*
 * Shows one image from a message full screen, with a caption. onCreate inflates the layout and
 * reads the "message" and "mediaInfo" extras from the launching intent. It cuts a file path out of
 * the message text, decodes that file into the ImageView and sets the caption, then sets up the
 * action bar. With no extras, only the layout and the action bar are set up.
 */
package com.tortavia.ims.messaging;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.util.Util;

public class PreviewMediaMessages extends Activity implements View.OnClickListener {

	private ImageView background;
	private TextView mediaInfo;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_media);
		background = (ImageView)findViewById(R.id.background);
		mediaInfo = (TextView)findViewById(R.id.mediaInfo);

		Bundle bundle = getIntent().getExtras();
        if (bundle != null) 
        {
        	// For example, "IMG#/sdcard/a.jpg#EXT" gives index 3 for "#", so the path starts at 4
        	// and ends where "#EXT" begins, yielding "/sdcard/a.jpg".
        	String message = bundle.getString("message");
			// The picture path sits between the first '#' and the trailing "#EXT" marker
			String picturePath = message.substring(message.indexOf("#") + 1, message.lastIndexOf("#EXT"));
			if (Util.DEBUG) {
				Log.i("MESSAGE ", message);
				Log.i("PIC_PATH ", picturePath);
			}
			String mediaInfoStr = bundle.getString("mediaInfo");
			mediaInfo.setText(mediaInfoStr);
        	
        	Bitmap thePic = null;
    		// Only exceptions thrown while decoding and setting the image are caught here. In
    		// debug builds the toast also carries the error text from Util.getErrorStr.
    		try 
    		{
    			// The path is trimmed first, so any whitespace left around the markers is dropped
    			// before the file is opened.
    			thePic = BitmapFactory.decodeFile(picturePath.trim());
    			background.setImageBitmap(thePic);
    			background.refreshDrawableState();

    		} 
    		catch (Exception e) 
    		{
    			if (Util.DEBUG) {
					Toast.makeText(getApplicationContext(), "Unable to load "+ picturePath + " " + Util.getErrorStr(e), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), "Unable to load "+ picturePath, Toast.LENGTH_LONG).show();
				}
    		}
        }
		setupActionBar();
	}

	private void setupActionBar() 
	{
		ActionBar actionBar =  getActionBar();
		actionBar.setIcon(R.drawable.ic_transparent);
		// The title is fixed to "1 of 1" because this screen shows a single image.
		actionBar.setTitle("1 of 1");
		actionBar.setDisplayHomeAsUpEnabled(false);
		Util.setupStatusBar(this);
	}

	@Override
	public void onClick(View v) 
	{

	}

	private void returnBack() 
	{

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) 
		{
			returnBack();
		}
		// Returning true for every item marks each selection as handled.
		return true;
	}
}
