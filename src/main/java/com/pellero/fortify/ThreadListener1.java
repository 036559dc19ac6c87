package com.pellero.fortify;

interface ThreadListener1 {
	void updateUI(int count);
	void threadFinish();
}
