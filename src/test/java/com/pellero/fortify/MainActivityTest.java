/*
 * Checks that MainActivity picks up the token stored for the phone's Google account. Also checks
 * that its Start and Settings buttons open SoundActivity and a settings screen with exactly eight
 * preferences. MailThreadTest also uses signIn.
 */
package com.pellero.fortify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Launches MainActivity with the phone's Google account holding that token, and lets it sign in.
	static MainActivity signIn(String token) {
		Application app = RuntimeEnvironment.getApplication();
		Account account = new Account("owner@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token is stored under the same account type and scope string that MainActivity
		// requests, so its request gets this token.
		AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", token);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the queued AccountManager callback, so mCredential is set before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void signsInAndOpensStartAndSettings() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = signIn("token-1");
		assertEquals("owner@example.com", MainActivity.mCredential.getUserName());
		assertEquals("token-1", MainActivity.mCredential.getPassword());

		main.findViewById(R.id.start).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call sees only the
		// settings one.
		assertEquals(SoundActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.settings).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		int[] keys = { R.string.email_pref, R.string.alarm_pref, R.string.photo_res_pref, R.string.debug_pref,
				R.string.notification_pref, R.string.video_pref, R.string.counter_pref, R.string.amplitude_pref };
		// The count shows that no preference beyond the eight keys sits at the screen's top level.
		assertEquals(keys.length, screen.getPreferenceScreen().getPreferenceCount());
		for (int key : keys)
			assertNotNull(screen.findPreference(app.getString(key)));
	}
}
