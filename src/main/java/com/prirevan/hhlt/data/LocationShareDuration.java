/*
 * Enum of location-sharing durations with display Titles, plus a reverse lookup from Title and a
 * list of all Titles for pickers.
 */
package com.prirevan.hhlt.data;

import java.util.ArrayList;

/**
 * 连续分享位置的时长，Id 为分钟数（Once 为单次上传）
 */
public enum LocationShareDuration implements IEnumBase {
	Once(0, "单次"), HalfHour(30, "30分钟"), OneHour(60, "1小时"), TwoHours(120, "2小时");

	private int Id;
	private String Title;

	void setId(int id) {
		this.Id = id;
	}

	void setTitle(String title) {
		this.Title = title;
	}

	@Override
	public int getId() {
		return this.Id;
	}

	@Override
	public String getTitle() {
		return this.Title;
	}

	LocationShareDuration(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Exact Title match, so any title from getAllTitles maps back to its constant; any other
	 * string, including null, gives null.
	 */
	public static LocationShareDuration getByTitle(String title) {
		for (LocationShareDuration item : LocationShareDuration.values())
			if (item.getTitle().equals(title))
				return item;
		return null;
	}

	/**
	 * Returns a new list on each call, ordered Once, HalfHour, OneHour, TwoHours, matching
	 * declaration order.
	 */
	public static ArrayList<String> getAllTitles() {
		ArrayList<String> items = new ArrayList<String>();
		for (LocationShareDuration item : LocationShareDuration.values())
			items.add(item.getTitle());
		return items;
	}
}
