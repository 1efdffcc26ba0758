/*
 * Exercises the app's account integration by taking the system's part. askAuthenticator binds the
 * authenticator service directly, asks it to add or confirm an account, and returns the screen
 * intent it answers with; the tests then drive that screen. Other tests add and remove accounts
 * through AccountManager and check the stored IMS number and password. Each test first stores a
 * registered device with AppHost.registered, and then calls askAuthenticator before opening the
 * screen it returns.
 */
package com.tortavia.ims.account;

import static com.tortavia.ims.AppHost.app;
import static com.tortavia.ims.AppHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tortavia.ims.AppHost;
import com.tortavia.ims.R;
import com.tortavia.ims.activity.AuthenticationActivity;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.service.IMSAuthenticatorService;
import com.tortavia.ims.tabactivity.HomeTabActivity;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Used both as the stored IMS number and as the name of the account the tests expect.
	 */
	static final String ME = "#1000000001";

	/** The system's part: binds the authenticator of the account type and asks it for the screen of a request. */
	private Intent askAuthenticator(boolean confirm) throws Exception {
		shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(IMSAuthenticatorService.class).create().get().onBind(new Intent()));
		// A one-element array lets the anonymous response hand its Bundle back; if onResult is not
		// called before the request returns, result[0] stays null and getParcelable throws.
		final Bundle[] result = new Bundle[1];
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value;
			}

			// Continued and error callbacks are ignored, so a failing authenticator shows up only
			// as a missing result.
			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		};
		if (confirm) {
			authenticator.confirmCredentials(response, new Account(ME, Util.IMS_ACCOUNT_TYPE), new Bundle());
		} else {
			authenticator.addAccount(response, Util.IMS_ACCOUNT_TYPE, null, null, new Bundle());
		}
		// KEY_INTENT holds the activity intent the authenticator wants shown; the tests open
		// exactly that intent.
		return result[0].getParcelable(AccountManager.KEY_INTENT);
	}

	@Test
	public void systemAddsTheImsAccountThroughTheAuthenticator() throws Exception {
		AppHost.registered(ME, "9800000001");
		Intent addAccount = askAuthenticator(false);

		AccountActivity activity = open(AccountActivity.class, addAccount);
		activity.findViewById(R.id.register).performClick();
		// accounts[0] throws if clicking register added no account of the IMS type, which fails
		// the test as well.
		Account[] accounts = AccountManager.get(app()).getAccountsByType(Util.IMS_ACCOUNT_TYPE);
		assertEquals(ME, accounts[0].name);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void removingTheImsAccountClearsTheData() {
		AppHost.registered(ME, "9800000001");
		Account account = new Account(ME, Util.IMS_ACCOUNT_TYPE);
		AccountManager.get(app()).addAccountExplicitly(account, "secret", null);
		AppHost.launch();
		// An account of an unrelated type is added after launch; the check below shows the stored
		// IMS number survives that change.
		AccountManager.get(app()).addAccountExplicitly(new Account("other", "com.example"), null, null);
		AppHost.idle();
		assertEquals(ME, new DatabaseHelper(app()).getPropertyValue(Constant.IMS_NO_KEY));

		// idle lets the app react to the removal before the stored number, the in-memory password
		// and getIMSNo are checked.
		AccountManager.get(app()).removeAccountExplicitly(account);
		AppHost.idle();
		assertNull(new DatabaseHelper(app()).getPropertyValue(Constant.IMS_NO_KEY));
		assertEquals("", Util.imsPassword);
		assertNotEquals(ME, Util.getIMSNo());
	}

	/**
	 * Opens the confirm-credentials screen, enters ME with the given password and submits, then
	 * runs the app's services before the caller asserts.
	 */
	private AuthenticationActivity signIn(String password) throws Exception {
		AuthenticationActivity activity = open(AuthenticationActivity.class, askAuthenticator(true));
		((EditText) activity.findViewById(R.id.username)).setText(ME);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.getStarted).performClick();
		AppHost.runServices();
		return activity;
	}

	@Test
	public void signInWithTheStoredNumberAndPasswordOpensHome() throws Exception {
		AppHost.registered(ME, "9800000001");
		AuthenticationActivity activity = signIn("secret");
		Intent home = shadowOf(app()).getNextStartedActivity();
		assertEquals(HomeTabActivity.class.getName(), home.getComponent().getClassName());
		// The accepted password is handed to Home as its TOKEN extra.
		assertEquals("secret", home.getStringExtra("TOKEN"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signInWithAWrongPasswordShowsTheError() throws Exception {
		AppHost.registered(ME, "9800000001");
		AuthenticationActivity activity = signIn("wrong");
		// A rejected password starts no activity and keeps the screen open with the error view
		// shown.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
		assertFalse(activity.isFinishing());
	}
}
