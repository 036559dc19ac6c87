/*
 * Stand-in for OpenCV's Android Utils: copies an RGBA Mat's pixels into an ARGB_8888 Bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.Mat;

public class Utils {

	/**
	 * This stub does no size or type checks, unlike OpenCV's, which asserts them.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		byte[] pixels = new byte[(int) mat.total() * mat.channels()];
		mat.get(0, 0, pixels);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
	}
}
