/*
 * Smoke test of start-up: it brings up the stub server, launches the app through AppDriver to its
 * home screen, prints that screen's class name and texts to standard output, and checks the screen
 * is MainActivity.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.prirevan.hhlt.views.MainActivity;

/**
 * The app's start (README): the stub server, then the manifest's launcher under Robolectric,
 * through the splash to the home screen, whose texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void startsToHome() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		System.out.println("=== " + home.getClass().getSimpleName() + " ===");
		System.out.println(AppDriver.screenText(home));
		assertTrue(home instanceof MainActivity);
	}
}
