/*
 * Drives MotionActivity with made frames. A black frame followed by one with a white block counts
 * as motion, and the test expects four saved pictures, a masked frame and a playing alarm. Still
 * frames should save nothing and end the activity. MailThreadTest also uses open, motion and
 * pictures.
 */
package com.pellero.fortify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MotionActivityTest {

	static ActivityController<MotionActivity> open() {
		// Every media source reports a 1000 ms duration with no preparation delay, so the alarm
		// player can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return Robolectric.buildActivity(MotionActivity.class).setup();
	}

	static Mat frame(boolean block) {
		Mat rgba = new Mat(720, 1280, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
		if (block)
			rgba.submat(100, 200, 100, 200).setTo(new Scalar(255, 255, 255, 255));
		return rgba;
	}

	// A still frame, then a moved block on the second frame; returns the shown frame once the four pictures are saved.
	static Mat motion(MotionActivity motion) throws InterruptedException {
		CameraBridgeViewBase camera = motion.findViewById(R.id.image_manipulations_activity_surface_view);
		camera.deliverFrame(frame(false));
		Mat shown = camera.deliverFrame(frame(true));
		// saveImages is a Thread, and waitFor polls for up to five seconds until it is no longer
		// alive.
		SoundActivityTest.waitFor(() -> !((Thread) motion.saveImages).isAlive());
		camera.deliverFrame(frame(true));
		return shown;
	}

	static File[] pictures() {
		File[] pictures = new File(Environment.getExternalStorageDirectory(), "Fortify").listFiles();
		// listFiles gives null when the Fortify folder does not exist, so a run that saved nothing
		// reads as zero pictures.
		return pictures == null ? new File[0] : pictures;
	}

	@Test
	public void motionSavesFourPicturesShowsMaskAndSoundsAlarm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("alarm_pref", true).commit();
		MotionActivity motion = open().get();
		Mat shown = motion(motion);

		double[] mask = { 0, 150, 136, 255 };
		// Row 75 and column 1280 - 640 + 75 = 715: that pixel of the shown frame must equal the
		// mask colour exactly.
		assertArrayEquals(mask, shown.get(75, 1280 - 640 + 75), 0);
		File[] pictures = pictures();
		// Sorting by path is what lets index i match the _i suffix checked below.
		Arrays.sort(pictures);
		assertEquals(4, pictures.length);
		for (int i = 0; i < 4; i++) {
			assertTrue(pictures[i].getName().endsWith("_" + i + ".jpg"));
			BufferedImage picture = ImageIO.read(pictures[i]);
			// Each 1280x720 frame is saved as a picture 360 wide and 640 tall.
			assertEquals(360, picture.getWidth());
			assertEquals(640, picture.getHeight());
		}
		assertTrue(motion.mp.isPlaying());
	}

	@Test
	public void pausedAndResumedItStillWatchesAndSoundsTheAlarm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("alarm_pref", true).commit();
		ActivityController<MotionActivity> controller = open();
		// As on a device, a stopped player can't start until it is prepared again
		shadowOf(controller.get().mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		controller.pause().resume();
		motion(controller.get());
		assertEquals(4, pictures().length);
		assertTrue(controller.get().mp.isPlaying());
	}

	@Test
	public void stillFramesSaveNothingAndTimeOut() throws InterruptedException {
		// With video_pref at 1, the test expects the activity to finish by itself within waitFor's
		// five seconds.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("video_pref", "1").commit();
		MotionActivity motion = open().get();
		CameraBridgeViewBase camera = motion.findViewById(R.id.image_manipulations_activity_surface_view);
		camera.deliverFrame(frame(false));
		camera.deliverFrame(frame(false));
		// Not finishing yet shows that the finish comes from waiting, not from the still frames.
		assertFalse(motion.isFinishing());
		SoundActivityTest.waitFor(motion::isFinishing);
		assertTrue(motion.isFinishing());
		assertEquals(0, pictures().length);
		assertFalse(motion.mp.isPlaying());
	}
}
