/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.map.MKEvent;

/**
 * The map engine that has to be set up (init, start) before MapViews and searches are used.
 * The stand-in checks only that a key is given: with none, init returns false and the listener
 * gets MKEvent.ERROR_PERMISSION_DENIED through onGetPermissionState.
 */
public class BMapManager {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mInitialised;
	private boolean mStarted;

	public BMapManager(Context context) {
	}

	public boolean init(String key, final MKGeneralListener listener) {
		mInitialised = key != null && key.trim().length() > 0;
		if (!mInitialised && listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onGetPermissionState(MKEvent.ERROR_PERMISSION_DENIED);
				}
			});
		}
		return mInitialised;
	}

	/**
	 * @return false before a successful init
	 */
	public boolean start() {
		mStarted = mInitialised;
		return mStarted;
	}

	public void destroy() {
		mStarted = false;
		mInitialised = false;
	}
}
