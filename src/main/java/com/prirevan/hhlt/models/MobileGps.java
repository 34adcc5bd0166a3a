/*
 * Plain holder for one record with an int id, an uploaded GPS data string and a lost-time string,
 * each stored without checks.
 */
package com.prirevan.hhlt.models;

public class MobileGps {
	private int id;
	private String upGpsData;
	private String lostTime;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUpGpsData() {
		return upGpsData;
	}
	public void setUpGpsData(String upGpsData) {
		this.upGpsData = upGpsData;
	}
	public String getLostTime() {
		return lostTime;
	}
	public void setLostTime(String lostTime) {
		this.lostTime = lostTime;
	}
	
	
}
