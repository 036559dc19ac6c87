/*
 * Uses sound as the trigger for the camera. A countdown thread first ticks off a set number of
 * seconds, showing the time left as text and on an arc. When the countdown ends, threadFinish
 * opens the microphone and starts a loop thread that reads buffers and computes their mean
 * absolute level. Each reading updates the arc and may pulse an image, and a level above the
 * threshold opens MotionActivity and halts reading. Pausing tears down both threads and the
 * recorder; resuming afterwards restarts listening at once and skips the countdown.
 */
package com.pellero.fortify;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SoundActivity extends Activity implements CounterListener {

	private static final int sampleRate = 44100;
	private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

	private static final int SAMPLE_DELAY = 7;

	private Thread thread;

	private ImageView image;
	private static short[] buffer;

	private int bufferSize;
	private AudioRecord audio;
	/**
	 * Holds the latest mean level; oldAmp keeps the previous one so the change between readings
	 * can be measured.
	 */
	private double amplitude = 0;
	private double oldAmp = 0;
	private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Mean level above which MotionActivity opens, default 40; it is also the arc maximum while
	 * listening.
	 */
	private int AMP_THRESHOLD;

	protected TextView _percentField;
	private Animation anim;
	private TextView counter;
	private SeekArc seekArc;
	/**
	 * Countdown length in seconds before listening starts, default 20.
	 */
	private int TIME_TO_ACTIVATE;
	private CounterThread counterThread;
	/**
	 * Set when MotionActivity is launched; it keeps the read loop idle until onResume clears it.
	 */
	private boolean motionCalled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sound);
		setStatusBarColor();

		seekArc = findViewById(R.id.seekArc);

		// Both settings are stored as strings, and a non-numeric value makes parseInt throw.
		TIME_TO_ACTIVATE = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.counter_pref), "20"));
		AMP_THRESHOLD = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.amplitude_pref), "40"));

		// The arc first spans the countdown seconds; threadFinish switches it to the amplitude
		// range.
		seekArc.setMax(TIME_TO_ACTIVATE);
		
		counter = findViewById(R.id.textView);

		counterThread = new CounterThread();
		counterThread.setListener(this);
		counterThread.start();
	}

	@Override
    protected void onResume() {
		super.onResume();

        motionCalled = false;
		
        // A null counter means the countdown finished or onPause stopped it, so listening restarts
        // directly. On the first resume after onCreate the counter is still running, so nothing
        // happens here.
        if(counterThread == null){
        	threadFinish();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the fields matters as much as interrupting, because both the read loop and the
		// countdown test these fields to stop.
		if (thread != null)
			thread.interrupt();
        thread = null;
        
        if(counterThread != null)
        	counterThread.interrupt();
       	counterThread = null;
       	
		// The recorder is released while paused; threadFinish creates a new one on resume.
		try {
			if (audio != null) {
				audio.stop();
				audio.release();
				audio = null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void finish(View v) {
		finish();
	}

	@SuppressWarnings("InlinedApi")
    private void setStatusBarColor() {
		Window window = getWindow();

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.background_material_dark));
		}
	}

	private void readAudioBuffer() {

		try {
			short[] buffer = new short[bufferSize];
			if (audio == null)
				return;

			// read returns the number of samples read, or a negative error code, which is treated
			// as silence.
			int bufferReadResult = audio.read(buffer, 0, bufferSize);
			if (bufferReadResult < 0) {
				amplitude = 0;
			} else {

				double sumLevel = 0;
				for (int i = 0; i < bufferReadResult; i++) {
					sumLevel += Math.abs(buffer[i]);
				}
				
				// Saved before being overwritten so the UI step can compare consecutive levels.
				oldAmp = amplitude;
				
				if (bufferReadResult > 0) {
					// Mean absolute sample value; for example, samples 100, -200, 50 and -50 give
					// 400 / 4 = 100.
					amplitude = (sumLevel / bufferReadResult);
				} else {
					amplitude = 0L;
				}

				// Only builds a fresh pulse animation into anim; it is started on the UI thread
				// below.
				scaleView(image, 1, 1.1f);
				
		        runOnUiThread(new Runnable() {
		        	@Override
		        	public   void run() {
		        		
		        		// Uses integer division: with the default threshold of 40, a change above
		        		// 2 pulses the image, and thresholds below 20 give 0, so any change pulses
		        		// it.
		        		if(Math.abs(oldAmp - amplitude) > AMP_THRESHOLD / 20)
		        			image.startAnimation(anim);
		        		
		        		// While listening, the arc maximum is AMP_THRESHOLD, so the arc fills as
		        		// the level nears the trigger.
		        		seekArc.setProgress((int) amplitude);
		        	}
		        });

				// motionCalled is set before the activity starts, so the loop stops reading and
				// does not launch further copies.
				if (amplitude > AMP_THRESHOLD) {
					motionCalled = true;
					Intent i = new Intent(this, MotionActivity.class);
					startActivity(i);
					return;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds, but does not start, a scale animation pivoting on the view's centre, and stores it
	 * in anim.
	 */
	public void scaleView(View v, float startScale, float endScale) {
		Animation anim = new ScaleAnimation(startScale, endScale, // Start and end values for the X axis scaling
				startScale, endScale, // Start and end values for the Y axis scaling
				Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
				Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling

		anim.setInterpolator(new AccelerateInterpolator(5000.0f));
		
		this.anim = anim; 
	}

	@Override
	public void updateUI(final int count) {
		runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		// The arc shrinks from full to empty as the seconds pass.
        		seekArc.setProgress(TIME_TO_ACTIVATE - count);

        		long timeLeft = TIME_TO_ACTIVATE - count;
        		// At the end the text is cleared instead of showing 00:00.
        		if(count == TIME_TO_ACTIVATE){
        			counter.setText("");
        			return;
        		}
        		
        		// Shows the seconds left as mm:ss; for example, 85 s left gives 01:25.
        		counter.setText(String.format("%02d:%02d", 
        				TimeUnit.SECONDS.toMinutes(timeLeft),
        				timeLeft -
        			   (TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(timeLeft)))
        			));
        	}
        });
	}

	@Override
	public void threadFinish() {
		counterThread = null;
		
		runOnUiThread(new Runnable() {
        	@Override
        	public   void run() {
        		counter.setVisibility(View.INVISIBLE);
        		seekArc.setProgressColor(getResources().getColor(R.color.red));
        	}
        });
		
		
		seekArc.setMax(AMP_THRESHOLD);
		buffer = new short[bufferSize];
		image = findViewById(R.id.imageView);
		runOnUiThread(new Runnable() {
        	@Override
        	public   void run() {
        		image.setVisibility(View.VISIBLE);
        	}
        });

		
		// Sized at the minimum buffer the device reports for 44100 Hz mono 16-bit input.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);
		audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		audio.startRecording();
		
		thread = new Thread(new Runnable() {
			public void run() {
				// Testing the field lets onPause end the loop by nulling it, as well as by
				// interrupting.
				while (thread != null && !thread.isInterrupted()) {
					if(!motionCalled)
						readAudioBuffer();//After this call we can get the last value assigned to the amplitude variable
				}
			}
		});
	
		thread.start();

	}
	
	
	/**
	 * Counts whole seconds up to TIME_TO_ACTIVATE, reports each one, then hands over to listening.
	 */
	private class CounterThread extends Thread {
		CounterListener listener;
		
		public void setListener(CounterListener listener){
			this.listener = listener;
		}
	
		@Override
	    public void run() {
	        try {
	        	// Shows the full time before the first sleep.
	        	listener.updateUI(0);
	            for (int i = 0; i < TIME_TO_ACTIVATE; i++) {
	            	// onPause nulls and interrupts counterThread, which ends the count either here
	            	// or inside sleep.
	            	if(counterThread == null || counterThread.isInterrupted())
	            		break;
	                sleep(1000);
	                listener.updateUI(i + 1);
	            }
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        } finally {
	        	
                // Only a countdown that was not stopped starts listening; after a pause, onResume
                // does that instead.
                if(counterThread != null && !counterThread.isInterrupted()) {
    	            listener.threadFinish();
                }
	        }
	    }
	};
}
