/*
 * Enum of monitoring periods, each with an Id and a display Title. It offers a reverse lookup from
 * Title and a list of all Titles for pickers.
 */
package com.prirevan.hhlt.data;

import java.util.ArrayList;

/**
 * 围栏监控的有效期。标题按序号顺序排列，界面按位置取值，OneDay 必须在第一位
 */
public enum EnclosureAppTimeSpan implements IEnumBase {
	OneDay(0, "一天"), OneWeek(1, "一周"), OneMonth(2, "一月"), Forever(3, "长期");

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

	EnclosureAppTimeSpan(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Linear search on exact, case-sensitive Title; an unknown string or null returns null.
	 */
	public static EnclosureAppTimeSpan getByTitle(String title) {
		for (EnclosureAppTimeSpan item : EnclosureAppTimeSpan.values())
			if (item.getTitle().equals(title))
				return item;
		return null;
	}

	/**
	 * Builds a new list on every call in declaration order, so the position a picker reports maps
	 * straight back to values()[position].
	 */
	public static ArrayList<String> getAllTitles() {
		ArrayList<String> items = new ArrayList<String>();
		for (EnclosureAppTimeSpan item : EnclosureAppTimeSpan.values())
			items.add(item.getTitle());
		return items;
	}
}
