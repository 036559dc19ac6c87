/*
 * Callback a worker thread uses to tell its owner it finished, passing itself.
 */
package com.pellero.fortify;

interface ThreadListener {
	void notifyOfThreadComplete(final Thread thread);
}
