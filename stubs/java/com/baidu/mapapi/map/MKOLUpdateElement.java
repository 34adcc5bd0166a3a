/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * The state of one city's offline package on the phone.
 */
public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	/** Downloaded part, 0 to 100. */
	public int ratio;
	/** {@link #DOWNLOADING}, {@link #SUSPENDED} or {@link #FINISHED}. */
	public int status;
	/** Whether a newer package is on the server. */
	public boolean update;
	/** Size in bytes of the package on the server. */
	public int serversize;

	MKOLUpdateElement copy() {
		MKOLUpdateElement e = new MKOLUpdateElement();
		e.cityID = cityID;
		e.cityName = cityName;
		e.ratio = ratio;
		e.status = status;
		e.update = update;
		e.serversize = serversize;
		return e;
	}
}
