/*
 * Signs the user in. When no account of type "login" exists, a form hands the username and
 * password to IMSAuthenticatorService as intent extras and shows a spinner. The result arrives as
 * a broadcast with action AUTHENTICATION, which ConnectionSuccessReceiver handles; the receiver is
 * registered in onCreate and unregistered in onDestroy. A STATE of "CONNECTED" opens
 * HomeTabActivity with the TOKEN extra and closes this screen; any other state hides the spinner
 * and shows the error text.
 */
package com.tortavia.ims.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.service.IMSAuthenticatorService;
import com.tortavia.ims.tabactivity.HomeTabActivity;

/**
 * The Class provides authentication functionality for the caller.
 */
public class AuthenticationActivity extends Activity {

	/**
	 * The broadcast action the receiver listens for; senders must use this exact string.
	 */
	public final static String AUTHENTICATION = "authentication";

    private EditText editTextUsername, editTextPassword;
    private ProgressBar spinner;
    private Button buttonLogin;
    private TextView error;
    private ConnectionSuccessReceiver connectionSuccessReceiver = new ConnectionSuccessReceiver();
    AccountManager accountManager;
    private boolean accountRegistred;

    private TextView register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		editTextUsername = (EditText) findViewById(R.id.username);
		editTextPassword = (EditText) findViewById(R.id.password);
		spinner = (ProgressBar) findViewById(R.id.progress);
		error = (TextView) findViewById(R.id.error);

        accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("login");
        // If a login account already exists, no click listener is set and only an incoming
        // broadcast can move the screen on.
        if(accounts.length <= 0) {
            buttonLogin = (Button) findViewById(R.id.getStarted);
            buttonLogin.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextPassword.setVisibility(View.VISIBLE);
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), IMSAuthenticatorService.class);
                    i.putExtra("username", editTextUsername.getText().toString());
                    i.putExtra("password", editTextPassword.getText().toString());
                    getApplication().startService(i);

                    spinner.setVisibility(View.VISIBLE);
                    error.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Only broadcasters holding the app's C2D_MESSAGE permission reach the receiver; this
        // registration is paired with the unregister in onDestroy.
        registerReceiver(connectionSuccessReceiver, new IntentFilter(AUTHENTICATION), Manifest.permission.C2D_MESSAGE, null);

	}


    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(connectionSuccessReceiver);
    }

    private class ConnectionSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast must carry a STATE extra, because equals is called on it directly.
            if(intent.getStringExtra("STATE").equals("CONNECTED")) {

                Intent i = new Intent(AuthenticationActivity.this, HomeTabActivity.class);
                i.putExtra("TOKEN", intent.getStringExtra("TOKEN"));

                // finish() after starting HomeTabActivity keeps the login screen out of the back
                // stack.
                startActivity(i);
                finish();
            } else {

                spinner.setVisibility(View.INVISIBLE);
                error.setVisibility(View.VISIBLE);
            }

        }
    };
}
