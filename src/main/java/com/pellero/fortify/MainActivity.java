/*
 * On creation, asks AccountManager for an OAuth2 token with the mail.google.com scope for the
 * first Google account, and the callback stores the account name and token in mCredential. The
 * start and settings handlers open SoundActivity and SettingsActivity.
 */
package com.pellero.fortify;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import javax.mail.PasswordAuthentication;

public class MainActivity extends Activity {

	// The Google account and its OAuth2 token that MailThread signs in with
	static PasswordAuthentication mCredential;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		// With no Google account nothing is requested, and mCredential keeps its earlier value.
		if (accounts.length == 0)
			return;

		final Account account = accounts[0];
		AccountManager.get(this).getAuthToken(account, "oauth2:https://mail.google.com/", null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// getResult throws if the request failed or was cancelled, and mCredential
					// then stays unchanged.
					mCredential = new PasswordAuthentication(account.name, future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	public void start(View v) {
		startActivity(new Intent(this, SoundActivity.class));
	}

	public void settings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
