/*
 * Stand-in for OpenCV's Android loader: loads the natives of org.openpnp:opencv for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

	/**
	 * This stub always returns true, unlike OpenCV's, which returns false when loading fails.
	 */
	public static boolean initDebug() {
		nu.pattern.OpenCV.loadLocally();
		return true;
	}
}
