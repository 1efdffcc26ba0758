package com.tortavia.ims.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.contacts.FindFriendActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

/**
 * Last step of registration: the user's name goes to the server, which issues the IMS number and
 * password; both are stored with the mobile number, the IMS account is added, and the user goes on
 * to find friends.
 */
public class CreateProfileActivity extends Activity {

	DatabaseHelper databaseHelper;
	String mobileNo;
	String countryCode;
	EditText firstName;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		mobileNo = bundle.getString(Constant.MOBILE_NO_KEY);
		countryCode = bundle.getString(Constant.COUNTRY_CODE_KEY);
		((TextView) findViewById(R.id.phoneNo)).setText(countryCode + mobileNo);
		firstName = (EditText) findViewById(R.id.firstName);
		firstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					register();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ims64);
		actionBar.setDisplayHomeAsUpEnabled(false);
		Util.setupStatusBar(this);
	}

	void register() {
		String name = firstName.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog = ProgressDialog.show(this, "", "Registering...");
		new Register().execute(name);
	}

	private void store(String key, String value) {
		if (databaseHelper.updatedPropertyValue(key, value) == 0) {
			databaseHelper.setProperty(key, value);
		}
	}

	public class Register extends AsyncTask<String, Integer, String> {
		String name;

		@Override
		protected String doInBackground(String... params) {
			name = params[0];
			return Util.register(countryCode + mobileNo, countryCode, name);
		}

		@Override
		protected void onPostExecute(String reply) {
			super.onPostExecute(reply);
			progressDialog.dismiss();
			String[] parts = reply.split("~");
			if (parts.length != 3 || !"RHBS".equals(parts[0]) || !parts[1].startsWith("#") || parts[1].length() < 11
					|| parts[2].isEmpty()) {
				Toast.makeText(getApplicationContext(), reply, Toast.LENGTH_LONG).show();
				return;
			}
			String imsNo = parts[1];
			String password = parts[2];
			store(Constant.MOBILE_NO_KEY, mobileNo);
			store(Constant.COUNTRY_CODE_KEY, countryCode);
			store(Constant.IMS_NO_KEY, imsNo);
			store(Constant.KEY, password);
			store(Constant.PROFILE_FIRST_NAME, name);
			store(Constant.INSTANCE_ID, Util.InstanceID);
			store(Constant.INSTANCE_TOKEN, Util.InstanceToken);
			Util.setIMSNo(imsNo);
			Util.imsPassword = password;
			Util.myPhoneNo = mobileNo;
			Util.myCountryCode = countryCode;
			try {
				AccountManager accountManager = AccountManager.get(CreateProfileActivity.this);
				Account account = new Account(imsNo, Util.IMS_ACCOUNT_TYPE);
				if (!accountManager.addAccountExplicitly(account, password, null)) {
					accountManager.setPassword(account, password);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(CreateProfileActivity.this, FindFriendActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SOURCE", "CreateProfile");
			startActivity(intent);
			finish();
		}
	}
}
