/*
 * Stand-in for OpenCV's JavaCameraView, the view the layout names; frames come in through CameraBridgeViewBase.deliverFrame.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {

	public JavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
