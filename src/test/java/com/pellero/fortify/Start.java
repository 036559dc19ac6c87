/*
 * Builds MainActivity from the launch intent the package manager gives for this package. It then
 * walks its window's view tree depth-first, printing each TextView's text in brackets. Buttons
 * extend TextView, so their labels print too.
 */
package com.pellero.fortify;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts Fortify in Robolectric as the launcher would, and prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pellero.fortify");
		// setup runs create, start and resume, so the layout is inflated before printing.
		print(Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView)
			System.out.println("[" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
