/*
 * Process-wide singleton, set in onCreate and reached through getInstance, that holds a list of
 * open activities and a shared map manager. Activities add and remove themselves. The finish
 * methods walk a copy of the list because they change it while iterating. initBMapManager creates
 * and initialises one BMapManager on first use and records each calling context once.
 * destroyBMapManager removes that context and destroys the manager when none remains, so each init
 * needs a matching destroy from the same context.
 */
package com.prirevan.hhlt.views;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.BMapManager;

/**
 * The application: the registry of open activities, and the holder of the map manager that the
 * map screens share.
 */
public class MainApp extends Application {
	private static MainApp mInstance;

	/**
	 * addActivity refuses duplicates, so each activity appears at most once.
	 */
	private final List<Activity> mActivities = new ArrayList<Activity>();

	private final List<Context> mMapUsers = new ArrayList<Context>();

	private BMapManager mBMapManager;

	public static MainApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	public boolean containsActivity(Class<? extends Activity> cls) {
		for (Activity activity : mActivities) {
			// The classes must be equal, so an instance of a subclass of cls does not match.
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finishes every open screen but the home screen.
	 */
	public void finishAllExeceptMainActivity() {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (!(activity instanceof MainActivity)) {
				activity.finish();
				mActivities.remove(activity);
			}
		}
	}

	/**
	 * Finishes every open screen, the given one included.
	 */
	public void exitApp(Activity activity) {
		for (Activity a : new ArrayList<Activity>(mActivities)) {
			a.finish();
		}
		mActivities.clear();
		// The given activity is finished even if it was never registered.
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Starts the map manager for a map screen; the screens share one manager.
	 */
	public void initBMapManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(this);
			mBMapManager.init(null, null);
		}
		if (!mMapUsers.contains(context)) {
			mMapUsers.add(context);
		}
		// start is called on every init, even when the manager already existed.
		mBMapManager.start();
	}

	/**
	 * Releases the map manager once the last map screen that started it is gone.
	 */
	public void destroyBMapManager(Context context) {
		mMapUsers.remove(context);
		// Example: two map screens call init and one calls destroy, so the manager stays. When the
		// second calls destroy, the manager is released and set to null, so the next init creates
		// a fresh one.
		if (mMapUsers.isEmpty() && mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
	}

	public BMapManager getBMapManager() {
		return mBMapManager;
	}
}
