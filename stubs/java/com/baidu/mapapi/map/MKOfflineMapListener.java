/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * Receives offline map events on the main thread.
 */
public interface MKOfflineMapListener {
	/**
	 * @param type MKOfflineMap.TYPE_DOWNLOAD_UPDATE (state is the city id whose progress
	 *            changed)
	 */
	void onGetOfflineMapState(int type, int state);
}
