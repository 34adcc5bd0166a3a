/*
 * Stand-in for the map SDK (its location part), which no package registry serves. Only the
 * members that the app calls are here, built from the app's own use of them.
 */
package com.baidu.location;

/**
 * One position fix. LocationClient fills it from the phone's LocationManager; the app also
 * builds copies of its own with the setters.
 */
public class BDLocation {
	/** The fix came from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** The fix came from the network (cell and Wi-Fi) provider. */
	public static final int TypeNetWorkLocation = 161;

	private double mLatitude;
	private double mLongitude;
	private double mAltitude;
	private float mRadius;
	private float mDerect;
	private float mSpeed;
	private int mLocType;
	private String mCity;

	public BDLocation() {
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	/** Direction of travel in degrees clockwise from north (the SDK's spelling). */
	public float getDerect() {
		return mDerect;
	}

	public void setDerect(float derect) {
		mDerect = derect;
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return mSpeed;
	}

	void setSpeed(float speed) {
		mSpeed = speed;
	}

	/** {@link #TypeGpsLocation} or {@link #TypeNetWorkLocation}. */
	public int getLocType() {
		return mLocType;
	}

	public void setLocType(int locType) {
		mLocType = locType;
	}

	/** The city of the fix, or null when the client was not asked for addresses. */
	public String getCity() {
		return mCity;
	}

	void setCity(String city) {
		mCity = city;
	}
}
