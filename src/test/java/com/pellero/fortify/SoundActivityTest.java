/*
 * Tests SoundActivity, opened from MainActivity's Start button, with a microphone that reads one
 * fixed level. After a one-second countdown, a loud level opens MotionActivity and a quiet one
 * opens nothing, and Stop finishes the activity. The other tests also use waitFor.
 */
package com.pellero.fortify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SoundActivityTest {

	// Idles the main looper until the condition holds, for at most five seconds.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms give about five seconds; on timeout it just returns, so callers
		// assert after it.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling runs work posted to the main thread, so UI changes made from background
			// threads show up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Opens SoundActivity from MainActivity's Start button with a microphone at that level; returns it listening.
	private ActivityController<SoundActivity> arm(final short level) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("counter_pref", "1").putString("amplitude_pref", "100").commit();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every requested sample holds the same level. The 10 ms sleep paces the reads,
				// and an interrupt yields zero samples.
				Arrays.fill(data, offset, offset + size, level);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.start).performClick();
		ActivityController<SoundActivity> sound = Robolectric.buildActivity(SoundActivity.class, shadowOf(main).getNextStartedActivity()).setup();

		final TextView counter = sound.get().findViewById(R.id.textView);
		waitFor(() -> counter.getText().length() > 0);
		// counter_pref 1 shows first as 00:01.
		assertEquals("00:01", counter.getText().toString());
		final View image = sound.get().findViewById(R.id.imageView);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		// An image shown and a blank counter mean the countdown is over and the activity is
		// listening.
		assertEquals("", counter.getText().toString());
		return sound;
	}

	@Test
	public void loudSoundAfterCountdownStartsMotion() throws InterruptedException {
		ActivityController<SoundActivity> sound = arm((short) -2000);
		waitFor(() -> shadowOf(sound.get()).peekNextStartedActivity() != null);
		Intent motion = shadowOf(sound.get()).getNextStartedActivity();
		assertEquals(MotionActivity.class.getName(), motion.getComponent().getClassName());
		sound.pause();
	}

	@Test
	public void quietSoundStartsNothingAndStopCloses() throws InterruptedException {
		ActivityController<SoundActivity> sound = arm((short) -60);
		// Half a second of quiet input passes with no activity started.
		Thread.sleep(500);
		assertNull(shadowOf(sound.get()).getNextStartedActivity());
		sound.get().findViewById(R.id.stop).performClick();
		assertTrue(sound.get().isFinishing());
		sound.pause();
	}
}
