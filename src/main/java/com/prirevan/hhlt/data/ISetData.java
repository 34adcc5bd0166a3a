/*
 * Namespace interface holding a nested Serializable bean for one location fix. Latitude,
 * longitude, address and time are kept as strings, LocType as an int code and altitude as a
 * double.
 */
package com.prirevan.hhlt.data;

import java.io.Serializable;

/**
 * 定位数据
 */
public interface ISetData {

	/**
	 * 桌面插件的位置数据，通过 Intent 传递
	 */
	public static class MyLocationData implements Serializable {
		/**
		 * A fixed version id lets an instance written into an Intent be read back as long as the
		 * fields stay unchanged.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Stored as text, so callers must parse these before doing any arithmetic on them.
		 */
		private String Latitude;
		private String Longitude;
		private String Address;
		private String Time;
		// 61: GPS定位结果
		private int LocType;
		private double Altitude;

		public String getLatitude() {
			return Latitude;
		}

		public void setLatitude(String latitude) {
			Latitude = latitude;
		}

		public String getLongitude() {
			return Longitude;
		}

		public void setLongitude(String longitude) {
			Longitude = longitude;
		}

		public String getAddress() {
			return Address;
		}

		public void setAddress(String address) {
			Address = address;
		}

		public String getTime() {
			return Time;
		}

		public void setTime(String time) {
			Time = time;
		}

		public int getLocType() {
			return LocType;
		}

		public void setLocType(int locType) {
			LocType = locType;
		}

		public double getAltitude() {
			return Altitude;
		}

		public void setAltitude(double altitude) {
			Altitude = altitude;
		}
	}
}
