/*
 * Callbacks a countdown thread uses to report elapsed seconds and the end of the count.
 */
package com.pellero.fortify;

interface CounterListener {
	void updateUI(int count);
	void threadFinish();
}
