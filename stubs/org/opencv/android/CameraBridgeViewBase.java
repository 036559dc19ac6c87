/*
 * Stand-in for OpenCV's Android camera view (org.opencv.android): this host has no camera,
 * so the camera's side is one method, deliverFrame, that hands in the next RGBA frame.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class CameraBridgeViewBase extends SurfaceView {

	public interface CvCameraViewFrame {
		Mat rgba();
		Mat gray();
	}

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);
		void onCameraViewStopped();
		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	private CvCameraViewListener2 mListener;
	private boolean mEnabled;
	private boolean mStarted;

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	/**
	 * This stub only sets a flag, while OpenCV's enableView also connects the camera.
	 */
	public void enableView() {
		mEnabled = true;
	}

	public void disableView() {
		mEnabled = false;
		if (mStarted)
			mListener.onCameraViewStopped();
		mStarted = false;
	}

	/** The camera's side: the next frame, RGBA; returns the frame the listener gives to show, or null while disabled. */
	public Mat deliverFrame(final Mat rgba) {
		if (!mEnabled || mListener == null)
			return null;
		if (!mStarted) {
			mStarted = true;
			mListener.onCameraViewStarted(rgba.cols(), rgba.rows());
		}
		return mListener.onCameraFrame(new CvCameraViewFrame() {
			public Mat rgba() {
				return rgba;
			}

			public Mat gray() {
				Mat gray = new Mat();
				Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
				return gray;
			}
		});
	}
}
