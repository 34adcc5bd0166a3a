/*
 * Stand-in for the map SDK (its location part), which no package registry serves. Only the
 * members that the app calls are here, built from the app's own use of them.
 */
package com.baidu.location;

/**
 * Receives fixes from a LocationClient on the main thread. A null location means that the
 * phone has no fix.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
