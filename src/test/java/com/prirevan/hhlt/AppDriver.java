/*
 * Test helper that starts the app's screens under Robolectric the way a user moves through them.
 * startServer must run first in every test: it resets the stub server, the app's static
 * GlobalPreferences flags and its database. Screens are built with Robolectric controllers, and
 * each follow-up screen comes from the intents its parent queued. Time is advanced in one of two
 * ways: idleFor moves the main looper's clock, and waitFor loops in real time so background
 * threads can finish.
 */
package com.prirevan.hhlt;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UploadType;

import stubserver.StubServer;

/**
 * Drives the app as a user would under Robolectric: starts the stub server, launches the
 * manifest's launcher, lets the splash run into the home screen, and follows started screens.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Starts the stub server (once per JVM) and clears what it stored, and drops the app's
	 * database singleton and process-wide flags, which would otherwise outlive the test that set
	 * them (a new test is a new start of the app).
	 */
	public static void startServer() {
		// start and reset are separate: the server stays up across tests, and reset empties it
		// before each one.
		StubServer.start();
		StubServer.reset();
		// These fields are static and live as long as the JVM does, so without this a test could
		// inherit a previous test's upload state.
		GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = false;
		GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG = false;
		GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = false;
		GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG = false;
		GlobalPreferences.UPLOAD_TYPE = UploadType.Nothing;
		GlobalPreferences.WEIBO_SINA_OAUTH = null;
		GlobalPreferences.WIDGET_LOCATIONDATA = null;
		GlobalPreferences.IMAGE_CACHE_POOL.clear();
		dropDatabase();
	}

	/** Drops the app's database singleton and file, as on a new install of the app. */
	public static void dropDatabase() {
		try {
			// Clearing the private static mDbHelper field forces the next access to create a fresh
			// helper instead of reusing one bound to the deleted file.
			java.lang.reflect.Field f = com.prirevan.hhlt.data.DBHelper.class.getDeclaredField("mDbHelper");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The file is removed only after the cached helper is dropped, so the next helper creates
		// the file anew.
		RuntimeEnvironment.getApplication().deleteDatabase("inwhere.db");
	}

	/** The launcher activity of the manifest, run through its splash to the screen it opens. */
	public static Activity launchToHome() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = start(launch);
		// Four seconds on the app's clock lets the splash's delayed start of the next screen fire.
		idleFor(4000);
		return next(splash);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			// setup runs the activity through create, start, post-create and resume and makes it
			// visible.
			return c.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the next screen of the app that the given one asked for; system screens (intents
	 * with no component, such as the gallery pick) are passed over.
	 */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Each call consumes one queued intent, so the skipped system intents cannot be read
		// afterwards by the test.
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("no screen was started from " + from.getClass().getSimpleName());
		}
		return start(intent);
	}

	/** Runs the main looper for the given time of the app's clock. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background tasks run and posts their results, until the condition holds (30 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is in wall time, because background tasks run on real threads that the
		// looper's clock does not drive.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			// Runs the main-thread work posted so far, such as a task's result delivery, before
			// the condition is tested again.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on polling; the deadline still ends the
				// loop.
				Thread.currentThread().interrupt();
			}
		}
		// A final idle delivers anything posted between the last check and the condition becoming
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts that the screen shows, one line per visible text view. */
	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden or gone view skips its whole subtree, so text in a closed panel is never
		// collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels appear in the result.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
