/*
 * Stand-in for the map SDK (its location part), which no package registry serves. Only the
 * members that the app calls are here, built from the app's own use of them.
 */
package com.baidu.location;

/**
 * Settings of a LocationClient.
 */
public class LocationClientOption {
	String mAddrType = "";
	boolean mOpenGps;
	String mCoorType = "gcj02";
	int mScanSpan;

	/** "all" makes each fix carry its city. */
	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	/** Whether the GPS provider is used besides the network one. */
	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setProdName(String prodName) {
	}

	/** "bd09ll" gives fixes in map coordinates; other types keep the GPS (WGS84) values. */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	/** Milliseconds between reports; below 1000 the client reports once per request. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
