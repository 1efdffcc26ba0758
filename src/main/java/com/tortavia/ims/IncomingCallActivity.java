/*
 * Shows an incoming-call screen with a fixed caption, inflating the layout and filling its caller
 * text; it keeps no state and starts nothing else.
 */
package com.tortavia.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class IncomingCallActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With this flag the window gets no touch events, and NOT_TOUCH_MODAL lets touches outside
		// it reach the windows behind.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vs = inflater.inflate(R.layout.activity_incoming_call, null, false);
		setContentView(vs);
		TextView incomingCallerType=(TextView)vs.findViewById(R.id.incomingCallerType);
		incomingCallerType.setText("Incoming call from 5550100123");
	}
}
