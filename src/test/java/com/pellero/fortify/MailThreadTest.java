package com.pellero.fortify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailThreadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@Before
	public void startSmtp() {
		smtp.start();
		// This is the same address as the account that MainActivityTest.signIn adds.
		smtp.setUser("owner@example.com", "token-1");
		// MailThread reads these at each run, so setting them after start, once the port is known,
		// sends it to this server.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	// Signs in from MainActivity with that token, then MotionActivity sees motion.
	private void motionSignedInWith(String token, boolean notify) throws InterruptedException {
		MainActivityTest.signIn(token);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("notification_pref", notify).putString("email_pref", "watch@example.com").commit();
		MotionActivityTest.motion(MotionActivityTest.open().get());
	}

	@Test
	public void mailsThePicturesAsTheAccount() throws Exception {
		motionSignedInWith("token-1", true);
		// Waits up to five seconds, because the mail goes out on its own thread.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage message = smtp.getReceivedMessages()[0];
		assertEquals("watch@example.com", message.getAllRecipients()[0].toString());
		assertEquals("owner@example.com", message.getFrom()[0].toString());
		assertEquals(app.getString(R.string.email_message_subject), message.getSubject());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// Five parts: the text, then the four saved pictures.
		assertEquals(5, parts.getCount());
		for (int i = 1; i < 5; i++)
			assertTrue(parts.getBodyPart(i).getContentType(), parts.getBodyPart(i).isMimeType("image/jpeg"));
	}

	@Test
	public void refusedTokenSendsNothing() throws InterruptedException {
		motionSignedInWith("token-2", true);
		// MailThread only prints a refused login, so the sign of it is that no mail arrives within
		// three seconds.
		assertFalse(smtp.waitForIncomingEmail(3000, 1));
	}

	@Test
	public void notificationsOffSendNothing() throws InterruptedException {
		motionSignedInWith("token-1", false);
		assertFalse(smtp.waitForIncomingEmail(3000, 1));
	}
}
