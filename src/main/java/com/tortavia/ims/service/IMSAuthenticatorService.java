package com.tortavia.ims.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.account.AccountActivity;
import com.tortavia.ims.activity.AuthenticationActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

/**
 * The account authenticator of the IMS account type, and the sign-in check that
 * AuthenticationActivity starts: the IMS number and password stored on this device are compared
 * with the ones given, and the answer goes out as the "authentication" broadcast.
 */
public class IMSAuthenticatorService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
		String imsNo = databaseHelper.getPropertyValue(Constant.IMS_NO_KEY);
		String password = databaseHelper.getPropertyValue(Constant.KEY);
		Intent result = new Intent(AuthenticationActivity.AUTHENTICATION);
		if (intent != null && imsNo != null && imsNo.equals(intent.getStringExtra("username")) && password != null
				&& password.equals(intent.getStringExtra("password"))) {
			result.putExtra("STATE", "CONNECTED");
			result.putExtra("TOKEN", password);
		} else {
			result.putExtra("STATE", "FAILED");
		}
		sendBroadcast(result, Manifest.permission.C2D_MESSAGE);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static class Authenticator extends AbstractAccountAuthenticator {
		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Intent intent = new Intent(context, AccountActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			intent.putExtra("ARG_ACCOUNT_TYPE", Util.IMS_ACCOUNT_TYPE);
			intent.putExtra("ARG_ACCOUNT_NAME", new DatabaseHelper(context).getPropertyValue(Constant.IMS_NO_KEY));
			intent.putExtra("ARG_IS_ADDING_NEW_ACCOUNT", true);
			Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Intent intent = new Intent(context, AuthenticationActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
