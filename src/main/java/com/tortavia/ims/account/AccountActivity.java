/*
 * Lets the account framework add or update an account named after the number stored in the
 * database. On creation, if no number is stored, it hands off to the welcome screen marked as an
 * account registration and closes. Otherwise it shows the number. A tap on the register button
 * builds a fixed credential result, saves it through the account manager and returns it to the
 * caller.
 */
package com.tortavia.ims.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortavia.ims.R;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.tabactivity.WelcomeActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

public class AccountActivity extends AccountAuthenticatorActivity implements
		View.OnClickListener {
	Button authenticate;
	TextView imsNO;
	String mAuthType;
	String mAccountType, mAccountName;
	DatabaseHelper databaseHelper;
	AccountManager mAccountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		mAccountManager = AccountManager.get(getBaseContext());
		imsNO = (TextView) findViewById(R.id.imsNo);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		authenticate = (Button) findViewById(R.id.register);
		authenticate.setOnClickListener(this);
		mAccountName = getIntent().getStringExtra("ARG_ACCOUNT_NAME");
		mAccountType = getIntent().getStringExtra("ARG_ACCOUNT_TYPE");
		mAuthType = "IMS_ACCOUNT";
		// A missing number means registration has not happened yet. The static flag marks the
		// welcome flow as started from account setup, and finish() keeps this screen off the back
		// stack.
		if (null == databaseHelper.getPropertyValue(Constant.IMS_NO_KEY)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putString("source", "ACCOUNT");
			Util.IS_ACCOUNT_REGISTRATION = true;
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else {
			imsNO.setText(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ims);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * The account name is read from the displayed number, not from KEY_ACCOUNT_NAME in the intent,
	 * so this relies on onCreate having filled imsNO. A new account is added together with its
	 * password, while an existing one only has its password replaced. The token is then stored
	 * under mAuthType.
	 */
	private void finishLogin(Intent intent) {
		String accountPassword = intent.getStringExtra("PARAM_USER_PASS");
		Account account = new Account(imsNO.getText().toString(),
				intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		if (getIntent().getBooleanExtra("ARG_IS_ADDING_NEW_ACCOUNT", false)) {
			mAccountManager.addAccountExplicitly(account, accountPassword, null);
		} else {
			mAccountManager.setPassword(account, accountPassword);
		}
		mAccountManager.setAuthToken(account, mAuthType, authtoken);
		// The extras become the result the authenticator returns to whoever requested the account
		// once this activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onClick(View v) {
		// Only the register button is handled, and taps on any other view are ignored.
		if (v == authenticate) {
			Intent res = new Intent();
			String authtoken = "sampleuser123";
			res.putExtra(AccountManager.KEY_ACCOUNT_NAME, "SampleUser");
			res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Util.IMS_ACCOUNT_TYPE);
			res.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);
			res.putExtra("PARAM_USER_PASS", "sampleuser");
			finishLogin(res);
			// Finishing here delivers the authenticator result and the RESULT_OK intent set in
			// finishLogin.
			finish();
		}
	}
}
