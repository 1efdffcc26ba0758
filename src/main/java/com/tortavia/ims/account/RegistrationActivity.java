/*
 * Registers the caller's mobile number against an invitation code. The screen fills a country
 * spinner from Util.getCountryList and pre-fills the number from the SIM. The Validate and
 * Register buttons, the Next menu item and Done/Go on either text field all call validate().
 * validate() tries to take the code from the newest received SMS that starts with
 * Constant.INVITE_MESSAGE. Once a code is present, it starts RegistrationIntentService, hides the
 * form behind a progress dialog and runs inviteValidation. That task sends the number, code,
 * device id and SIM serial to Util.validateInvite; on "VALID" it opens CreateProfileActivity, and
 * otherwise it shows a toast and restores the form.
 */
package com.tortavia.ims.account;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.RegistrationIntentService;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Class provides Registration functionality for mobile number of the caller.
 * Invitation code and country code is validated in background. 
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {

	EditText activationCodeText;
	ImageView activationIcon;
	List<String> countrylist = null;
	EditText regMobileNo = null;
	TelephonyManager telephonyManager = null;
	EditText verificationCode=null;
	private Button registerButton;
	DatabaseHelper databaseHelper;
	EditText countryCode;
	/**
	 * Maps country code to country name as returned by Util.getCountryList; the spinner shows the
	 * values and the code field is filled by reverse lookup.
	 */
	LinkedHashMap<String, String> countryMap = null;
	private Button cancel;
	Spinner callerCountry;
	private Button validateButton;
	int progressBarStatus = 0;
	/**
	 * Created anew on each validate() call that reaches the server check, and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog progressBar;
	private TableLayout table;
	private FrameLayout background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		countryCode = (EditText) findViewById(R.id.countryCode);
		background = (FrameLayout) findViewById(R.id.background);
		table = (TableLayout) findViewById(R.id.table);
		activationIcon = (ImageView) findViewById(R.id.activationIcon);
		activationCodeText = (EditText) findViewById(R.id.activationCode);
		activationCodeText.setVisibility(View.INVISIBLE);
		activationIcon.setVisibility(View.INVISIBLE);
		callerCountry = (Spinner) findViewById(R.id.regCountry);
		countrylist = new ArrayList<String>();
		countryMap = Util.getCountryList();
		// LinkedHashMap keeps insertion order, so the spinner lists countries in the order
		// Util.getCountryList inserted them.
		for(String key :countryMap.keySet()){
			countrylist.add(countryMap.get(key));
		}
		callerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the chosen display name back to its key, so picking a country overwrites
				// whatever was typed into the country-code field.
				countryCode.setText(Util.getKeyByValue(countryMap,callerCountry.getSelectedItem().toString()));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, countrylist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		callerCountry.setAdapter(dataAdapter);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string on many SIMs, in which case the field
		// starts blank for manual entry.
		String phoneNo = telephonyManager.getLine1Number();
		regMobileNo = (EditText) findViewById(R.id.regMobileNo);
		regMobileNo.setText(phoneNo);
		verificationCode = (EditText) findViewById(R.id.validationCode);
		
		regMobileNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done and Go both trigger validation; returning false leaves the event
				// unconsumed, so the default editor-action handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE|| actionId == EditorInfo.IME_ACTION_GO) {
					validate();
				}
				return false;
			}
		});
		activationCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE|| actionId == EditorInfo.IME_ACTION_GO) {
					validate();
				}
				return false;
			}
		});
		telephonyManager.getSimSerialNumber();
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		validateButton = (Button) findViewById(R.id.validate);
		validateButton.setOnClickListener(this);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ims64);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		Util.setupStatusBar(this);
	}

    @Override
    public void onClick(View v) {
         // Both buttons share one path, so Validate and Register behave identically.
         if(v== validateButton || v== registerButton){
        	validate();
        }
    }

	private void validate() {
		// Reads every SMS, newest first ("DATE desc"), so the first matching invite met is the
		// most recent one; the query may return null, which the checks below allow for.
		Uri uriSms = Uri.parse("content://sms");
		Cursor cursor = getContentResolver().query(
				uriSms,
				new String[] { "_id", "address", "date", "body", "type", "read" },
				null, null, "DATE desc");
		int i=0;
		String invitationCode="";
		// The inbox is scanned only while the code field is empty, so a code the user typed is
		// never overwritten.
		if (cursor != null && "".equals(activationCodeText.getText().toString())) {
			cursor.moveToFirst();

			int count=cursor.getCount();
			// The count check keeps the do/while from reading a row when moveToFirst found
			// nothing.
			if (count > 0) {
				do {
					int body_col_indx = cursor.getColumnIndex("body");
					String strMsgBody = cursor.getString(body_col_indx);
					// Example: for a body made of INVITE_MESSAGE followed by "123456. Welcome",
					// the prefix is removed and the text before the first period is kept, giving
					// "123456". A match without a period does not stop the loop, so an older
					// matching message can overwrite invitationCode.
					if(strMsgBody.startsWith(Constant.INVITE_MESSAGE)){
						// only received messages (type 1) are considered
						if("1".equals(cursor.getString(cursor
								.getColumnIndex("type")))){
							invitationCode = strMsgBody.replace(Constant.INVITE_MESSAGE, "");
							if(invitationCode.indexOf(".")!=-1){
								invitationCode = invitationCode.substring(0, invitationCode.indexOf("."));
								cursor.getString(cursor.getColumnIndex("address"));
								break;
							}
	
						}
					}
					// Counts messages passed before a break; it stays 0 when the newest message
					// matched.
					i++;
				} while (cursor.moveToNext());
			}
			// Also runs when nothing matched, which writes an empty string.
			activationCodeText.setText(invitationCode);

		}
		if (cursor != null) {
			cursor.close();
		}
		String countryCodeStr = countryCode.getText().toString();
			
			// Reveals the code field and icon on the first call, so the user can type a code when
			// no SMS supplied one.
			activationCodeText.setVisibility(View.VISIBLE);
			activationIcon.setVisibility(View.VISIBLE);
			if((i==0 || "".equals(invitationCode)) && activationCodeText.getVisibility() == View.INVISIBLE ){
				 Toast.makeText(
						getApplicationContext(),
						"Please enter your 6 digit invitation code sent in invitation  and click next.",
						Toast.LENGTH_LONG).show();
			}else if("".equals(activationCodeText.getText().toString())){
				 // An empty field after the scan means no usable SMS was found, so the user is
				 // asked to type the code.
				 Toast.makeText(
						getApplicationContext(),
						"Please enter your 6 digit invitation code sent in invitation and click next.",
						Toast.LENGTH_LONG).show();
				
			}else if(!"".equals(activationCodeText.getText().toString())){
				// Starts RegistrationIntentService with SYNC_INSTANCES set to DONT_SYNC_INSTANCE
				// before the server check; onPostExecute reports failure when Util.InstanceToken
				// or Util.InstanceID is still null.
				Intent intent = new Intent(RegistrationActivity.this,
						RegistrationIntentService.class);
				intent.putExtra("SYNC_INSTANCES", "DONT_SYNC_INSTANCE");
				startService(intent);
				// Hides the form while validating; onPostExecute shows it again and resets the
				// background in every outcome.
				table.setVisibility(View.GONE);
				background.setBackgroundColor(getResources().getColor(
						R.color.welcomeBackgroundColor));
				
				progressBar = new android.app.ProgressDialog(
						findViewById(R.id.countryCode).getRootView().getContext());
				// The user can dismiss the dialog, but the background task keeps running.
				progressBar.setCancelable(true);
				progressBar.setMessage("Validating ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setProgress(10);
				progressBar.setMax(100);
				progressBar.show();
				progressBarStatus = 0;
				// A new instance is needed on each call because an AsyncTask can be executed only
				// once.
				new inviteValidation().execute();
			}else if(!"".equals(activationCodeText.getText().toString())){
				Toast.makeText(
						getApplicationContext(),
						"Invalid invitation code "+ invitationCode+".Please enter valid invitation code.",
						Toast.LENGTH_LONG).show();
			}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is recognised later only by its title, so this text must match the check in
		// onOptionsItemSelected.
		SubMenu nextMenu = menu.addSubMenu("Next");
		nextMenu.getItem().setVisible(true);
		MenuItem nextItem = nextMenu.getItem();
		nextItem.setIcon(R.drawable.right);
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CharSequence title = item.getTitle();
		if (title.equals("Next")) {
			validate();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * doInBackground reads the form and calls the server; onPostExecute routes the returned status
	 * string to the next screen or a toast.
	 */
	public class inviteValidation extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(final String status) {
			super.onPostExecute(status);
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
			// immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					boolean isCodeValid = true;
					 if(Util.InstanceToken != null && Util.InstanceID != null){
						// Any status other than "VALID" or "INVALID" counts as a connection
						// failure, and that status text becomes the toast message.
						boolean connectionFailure = !"VALID".equals(status)
								&& !"INVALID".equals(status);
						if (connectionFailure
								&& ConnectionUtil.isSecureConnectionMode()) {
							// return with error message
							Toast.makeText(getApplicationContext(), status,
							Toast.LENGTH_LONG).show();
						} else if (connectionFailure
								&& !ConnectionUtil.isSecureConnectionMode()) {
							// return with error message
							ConnectionUtil.setConnectionMode("true");
							// Outside secure mode, a connection failure also calls
							// ConnectionUtil.setConnectionMode("true") before the status is shown.
							Toast.makeText(getApplicationContext(), status,
							Toast.LENGTH_LONG).show();
						}else if ("VALID".equals(status)) {
							Intent intent = new Intent(RegistrationActivity.this, CreateProfileActivity.class);
							String countryCodeStr = countryCode.getText().toString();
							// CLEAR_TOP together with finish() below removes this screen from the
							// back stack, so Back does not return to registration.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							// Passes the local number alone, while the number sent to the server
							// in doInBackground was prefixed with the country code.
							bundle.putString(Constant.MOBILE_NO_KEY, regMobileNo
									.getText().toString());
							bundle.putString(Constant.COUNTRY_CODE_KEY,
									countryCodeStr);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} 
						else if ("INVALID".equals(status)) {
							Toast.makeText(
									getApplicationContext(),
									"Invalid invitation code.Please enter valid invitation code.",
									Toast.LENGTH_LONG).show();
						
						}
						else {
							Toast.makeText(getApplicationContext(), status,Toast.LENGTH_LONG).show();
						}
						
					 }else{
						 Toast.makeText(getApplicationContext(), "Unable to validate.Make sure you are connected.",
									Toast.LENGTH_LONG).show();
					 }
					// Restores the form in every outcome; the empty catch absorbs any exception
					// thrown while restoring the view or dismissing the dialog.
					try {
							table.setVisibility(View.VISIBLE);
							background.setBackgroundColor(Color.parseColor("#FFFFFF"));
							if (isCodeValid)
								progressBar.dismiss();
					} catch (Exception e) {
					}

					
				}
			});

		}
		@Override
		protected String doInBackground(String... params) {
			String myMobileNo,invitationCode,deviceId,simId,status="";
			String countryCodeStr = countryCode.getText().toString();
			invitationCode = activationCodeText.getText().toString();
			// The number sent is the code field followed by the number field, e.g. "1" + "5550100"
			// gives "15550100".
			myMobileNo = countryCodeStr + regMobileNo.getText().toString();
			// Both identifiers require phone-state permission and may be null on some devices.
			deviceId = telephonyManager.getDeviceId();
			simId = telephonyManager.getSimSerialNumber();
			// The status string returned here is the value passed to onPostExecute.
			status =Util.validateInvite(myMobileNo, invitationCode, deviceId, simId);
			return status;
		}
		
	}
}
