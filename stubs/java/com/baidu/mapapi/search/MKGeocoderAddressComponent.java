/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

/**
 * The parts of an address found by a reverse geocode.
 */
public class MKGeocoderAddressComponent {
	/** City, or "" when the point is in no known city. */
	public String city;
}
