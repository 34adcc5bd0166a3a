/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi;

/**
 * Receives the map manager's general events on the main thread.
 */
public interface MKGeneralListener {
	/** @param iError MKEvent.ERROR_PERMISSION_DENIED when the key was refused */
	void onGetPermissionState(int iError);
}
