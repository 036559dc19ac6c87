/*
 * Watches the camera for movement and reacts to it. Each frame is turned gray and blurred, then
 * compared with the previous frame. When enough pixels change, the activity latches an intrusion
 * flag, starts one background thread that saves a short burst of pictures from the latest colour
 * frame, and restarts a timeout thread. The alarm starts on the next frame when enabled. When the
 * picture thread ends, a mail thread may send the saved paths. The timeout thread finishes the
 * activity once its configured seconds pass with no further motion.
 */
package com.pellero.fortify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Full-screen camera activity that detects motion by comparing consecutive
 * frames, saves a series of pictures and optionally sounds an alarm.
 */
public class MotionActivity extends Activity implements CvCameraViewListener2, ThreadListener {

	private CameraBridgeViewBase mOpenCvCameraView;
	/**
	 * Holds the previous blurred gray frame, so motion is the change between consecutive frames,
	 * not change against a fixed scene.
	 */
	private Mat backgroundModel;
	/**
	 * Holds the latest colour frame; the camera callback writes it and the picture thread reads it
	 * when saving.
	 */
	private Mat markedRgb;
	/**
	 * Reused mask buffer; detectMotion returns this same object, so any change made to its result
	 * changes this field too.
	 */
	private Mat diff;
	private int height;
	private int width;
	private String mailTo;
	private boolean saveHD;
	private boolean alarmEnabled;
	private boolean notificationsEnabled;
	private boolean showDebug;
	MediaPlayer mp;

	saveImageThread saveImages;
	private returnThread ret;
	/**
	 * Number of pictures saved per burst; it also sizes the saved path array.
	 */
	private short NUMBER_OF_PICS = 4;
	/**
	 * Set when a burst starts and never cleared, so each activity instance saves at most one
	 * burst.
	 */
	private boolean sent;
	/**
	 * Target time in seconds from the start of one picture to the start of the next.
	 */
	private double TIME_BETWEEN_PICS = .5;

	/**
	 * Latched true on the first detection and never cleared, so the alarm check fires on every
	 * later frame.
	 */
	private boolean burglar = false;

	static {
		// Loads the OpenCV native libraries when the class loads, before any Mat is created.
		if (!OpenCVLoader.initDebug()) {
			// Handle initialization error
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_motion);
		// An unset address stays null, which later skips mailing; the debug overlay defaults to on
		// and the other options to off.
		mailTo = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.email_pref), null);
		alarmEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.alarm_pref), false);
		saveHD = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.photo_res_pref), false);
		showDebug = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.debug_pref), true);
		notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.notification_pref), false);
		
		// Starts the timeout at once, so the activity also closes if no motion is ever seen.
		initVideoTimeout();
		
		mOpenCvCameraView = findViewById(R.id.image_manipulations_activity_surface_view);
		mOpenCvCameraView.enableView();
		mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
		mOpenCvCameraView.setCvCameraViewListener(this);
		mp = MediaPlayer.create(this, R.raw.alarm);
		sent = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.disableView();
		}
		// A stopped MediaPlayer must be prepared again before start can play it, so it is made
		// ready for a later alarm.
		mp.stop();
		try {
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void initVideoTimeout(){
		// The timeout is a string preference in seconds with a default of "30"; a non-numeric
		// value makes parseInt throw.
		int timer = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.video_pref), "30"));
		
		ret = new returnThread(timer);
		ret.addListener(this);
		ret.start();
	}
	
	private void destroyVideoTimeout() {
		// Dropping the listener before the interrupt keeps the interrupted thread's finally block
		// from calling back, so the activity stays open.
		ret.removeListener();
		ret.interrupt();
		ret = null;
	}
	
	private void resetVideoTimeout(){
		// Every detection ends up here, so the activity closes only after a full period with no
		// motion: with the default, 30 s after the last detection.
		destroyVideoTimeout();
		initVideoTimeout();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!OpenCVLoader.initDebug()) {
			// Handle initialization error
		}
		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.enableView();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.disableView();
		}
		mp.stop();
	}

	public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
		// Checked first on each frame, so an alarm raised by this frame's detection starts on the
		// next frame.
		shitHitsTheFan();

		Mat current = inputFrame.gray();
		Imgproc.blur(current, current, new Size(6, 6));

		// Our model will be the first frame captured
		if (backgroundModel == null) {
			// The first frame has nothing to compare with, so it seeds the model and the gray
			// frame itself is returned for display.
			backgroundModel = current.clone();

		} else {
			// This is our difference mask
			Mat res = detectMotion(backgroundModel, current);

			// Update the background with the current frame
			current.copyTo(backgroundModel);
			current.release();
			// The colour frame becomes both the display output and the source of saved pictures.
			markedRgb = inputFrame.rgba();

			// How many different pixels are there
			Scalar x = Core.sumElems(diff);

			// is this too much...
			if ((x.val[0] / (diff.rows() * diff.cols())) > 0.1) {
				// Mask pixels are 0 or 150, so a mean above 0.1 means more than one changed pixel
				// in 1500. For example, a 640x480 frame needs a sum above 30720, which is at least
				// 205 changed pixels. The sum is taken before the debug steps below rewrite the
				// mask.
				burglar = true;

				// Only the first detection starts the picture thread; saveImages is never reset,
				// so later detections only restart the timeout.
				if(saveImages == null && !sent) {
					saveImages = new saveImageThread();
					saveImages.addListener(this);
					saveImages.start();
					sent = true;
				}
				
				resetVideoTimeout();
			}

			// res and diff are the same Mat, so these in-place steps shrink the mask to half size
			// and give it four channels; that is why the paste below can copy diff.
			if(showDebug) {
				// Process the image so we can paste it above the RGB version
				Imgproc.resize(res, res, new Size(res.cols() / 2, res.rows() / 2));
				Imgproc.cvtColor(res, res, Imgproc.COLOR_GRAY2BGRA);

				// Core.add saturates, so 0 pixels stay 0 and 150 pixels become (0,150,136,150).
				Core.add(res, new Scalar(-150, 0, -14, 0), res);
			}

			// Pastes the half-size mask into the top-right corner: a 640x480 frame gets a 320x240
			// inset covering columns 320 to 640.
			if(showDebug)
				diff.copyTo(markedRgb.submat(0, res.rows(), markedRgb.cols() - res.cols(), markedRgb.cols()));

			return markedRgb;
		}
		return current;
	}

	private Mat detectMotion(Mat backgroundModel, Mat current) {
		// Allocated once at the size stored in onCameraViewStarted; absdiff reallocates it if the
		// frame's size or type differs.
		if (diff == null)
			diff = new Mat(height, width, current.type());

		// Absolute difference between the background and the current frame
		Core.absdiff(backgroundModel, current, diff);

		// Binary threshold of the difference
		Imgproc.threshold(diff, diff, 20.0, 150.0, Imgproc.THRESH_BINARY);
		// Pixels whose gray levels differ by more than 20 become 150 and the rest become 0; the
		// caller receives the shared diff buffer itself.
		return diff;
	}

	public void onCameraViewStarted(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void onCameraViewStopped() {
	}

	private void shitHitsTheFan() {
		// isPlaying keeps each frame from restarting a sound that is already playing; once the
		// sound ends and the flag is still set, it plays again.
		if (!mp.isPlaying() && burglar) {
			if(alarmEnabled)
				mp.start();

		}
	}
	
	/**
	 * Saves one burst of pictures on its own thread and then reports to its listener; the saved
	 * file paths are left in destinationPath.
	 */
	private class saveImageThread extends Thread {
		ThreadListener listener;
		Mat frame = new Mat();
		int currentlyWorkingOn = 0;
		String[] destinationPath = new String[NUMBER_OF_PICS];
		
		public final void addListener(ThreadListener listener){
			this.listener = listener;
		}
		
		public final void removeListener(ThreadListener listener){
			this.listener = null;
		}
	
		@Override
		public void run(){
			try {
				for (int i = 0; i < NUMBER_OF_PICS; i++){
					long processsingTime = System.currentTimeMillis();
					
					saveImg();
					
					processsingTime = (System.currentTimeMillis() - processsingTime);
					
					// Sleeps only the rest of the interval and skips the sleep after the last
					// picture; if saving took 120 ms, it sleeps 380 ms, so pictures start about
					// 0.5 s apart.
					if(i < NUMBER_OF_PICS - 1 && processsingTime < (TIME_BETWEEN_PICS * 1000))
						sleep((long) (TIME_BETWEEN_PICS * 1000 - processsingTime));
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when saving throws, so the activity still learns that the burst ended.
				listener.notifyOfThreadComplete(this);
			}
		}
		
		private void saveImg() {
			// Works on a private copy so that later camera frames do not alter the picture during
			// conversion.
			markedRgb.copyTo(frame);
            // A transpose followed by a flip around the vertical axis turns the image 90 degrees
            // clockwise.
            Core.flip(frame.t(), frame, 1);

			Bitmap bmp = null;
			
            // Unless full resolution is chosen, images over 1000 px on either side are halved, for
            // example 1920x1080 becomes 960x540.
            if((frame.rows() > 1000 || frame.cols() > 1000) && !saveHD){
            	Imgproc.resize(frame, frame, new Size(frame.cols() / 2, frame.rows() / 2));
            }
			
			try {
				bmp = Bitmap.createBitmap(frame.cols(), frame.rows(),
						Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(frame, bmp);
			} catch (CvException e) {
			}

			frame.release();
			FileOutputStream out = null;

			File sd = new File(Environment.getExternalStorageDirectory()
					.toString() + "/Fortify");

			sd.mkdirs();

			// The index suffix keeps apart the names of pictures taken within the same second.
			File dest = new File(sd, new SimpleDateFormat(
					"yyyy-MM-dd hh-mm-ss").format(new Date()) + "_" + currentlyWorkingOn + ".jpg");
			destinationPath[currentlyWorkingOn] = dest.getAbsolutePath();
			try {
				out = new FileOutputStream(dest);

				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Advances even when the write fails, so each call fills the next path slot.
			currentlyWorkingOn++;
		}
	}


	@Override
	public void notifyOfThreadComplete(final Thread thread) {
		// Runs on the finishing worker thread. The timeout thread closes the activity. The picture
		// thread leads to a mail of the saved paths only when notifications are on and an address
		// is set.
		if(thread instanceof returnThread){
			this.finish();
		}else if(thread instanceof saveImageThread && notificationsEnabled){
			if( mailTo != null) {
				MailThread mt = new MailThread(MainActivity.mCredential, ((saveImageThread) thread).destinationPath, mailTo, getString(R.string.email_message_subject), getString(R.string.email_message_content));
				mt.start();
			}
		}
	}
	
	/**
	 * Sleeps the given number of seconds, then asks its listener to close the activity, unless the
	 * listener was removed first.
	 */
	private class returnThread extends Thread {
		ThreadListener listener;
		int timer;
		
		public returnThread(int timer){
			this.timer = timer;
		}
		
		public final void addListener(ThreadListener listener){
			this.listener = listener;
		}
		
		public final void removeListener(){
			this.listener = null;
		}
	
		@Override
		public void run(){
			try {
				// The timer is in seconds. An interrupt ends the sleep early, and the finally
				// block still runs, so cancelling relies on removeListener being called first.
				sleep(timer * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(listener != null)
					listener.notifyOfThreadComplete(this);
			}
		}
	}
}
