/*
 * Holds the name of one custom permission as a string constant.
 */
package com.prirevan.hhlt;

public final class Manifest {

	public final static class permission {
		public final static java.lang.String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}

}
