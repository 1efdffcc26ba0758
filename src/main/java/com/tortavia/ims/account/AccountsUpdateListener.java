/*
 * Watches the device account list and wipes the app's local database and cached identity fields
 * when no account of the IMS type remains.
 */
package com.tortavia.ims.account;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;

import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Util;

public class AccountsUpdateListener implements OnAccountsUpdateListener {
	Context context;

	public AccountsUpdateListener(Context applicationContext) {
		this.context = applicationContext;
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		Account imsAccount = null;
		// The loop keeps the last match, since only whether one exists matters. An empty array
		// also leads to the wipe.
		for (Account account : accounts) {
			if (account.type.equals(Util.IMS_ACCOUNT_TYPE)) {
				imsAccount = account;
			}
		}
		// The IMS account was removed: clear the stored data
		if (imsAccount == null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			databaseHelper.removeDb(context);
			// Resetting the static fields stops in-memory values from outliving the deleted
			// database.
			Util.myPhoneNo = "";
			Util.myCountryCode = "";
			Util.imsPassword = "";
			Util.setIMSNo("");
		}
	}

}
