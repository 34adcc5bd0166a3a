/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * The phone's position as MyLocationOverlay shows it.
 */
public class LocationData {
	public double latitude;
	public double longitude;
	/** Accuracy radius in metres. */
	public float accuracy;
	/** Direction in degrees clockwise from north. */
	public float direction;
}
