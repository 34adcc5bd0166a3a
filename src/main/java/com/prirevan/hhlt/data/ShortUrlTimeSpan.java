/*
 * Fixed set of short-URL lifetime choices, each pairing a numeric id with a display title. The
 * static lookups scan values() in declaration order to map an id or a title back to a constant,
 * and getAllTitles lists the titles in that same order.
 */
package com.prirevan.hhlt.data;

import java.util.ArrayList;

public enum ShortUrlTimeSpan implements IEnumBase {
	/**
	 * Ids are multiples of 24 rather than a sequence, for example OneWeek is 24 * 7 = 168 and
	 * OneYear 24 * 365 = 8760, with Forever at 0. ThreeeDay is declared before OneDay, so the
	 * listed titles are not sorted by length.
	 */
	TwoHours(2, "2小时"), FourHours(4, "4小时"), ThreeeDay(24 * 3, "3天"), OneDay(
			24, "1天"), OneWeek(24 * 7, "1周"), OneMonth(24 * 30, "1月"), OneYear(
			24 * 365, "1年"), Forever(0, "长期");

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

	ShortUrlTimeSpan(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	public static ShortUrlTimeSpan getById(int id) {
		for (ShortUrlTimeSpan item : ShortUrlTimeSpan.values())
			if (item.getId() == id)
				return item;
		// An unknown id falls back to TwoHours instead of null, unlike getByTitle.
		return TwoHours;
	}

	public static ShortUrlTimeSpan getByTitle(String title) {
		for (ShortUrlTimeSpan item : ShortUrlTimeSpan.values())
			if (item.getTitle().equals(title))
				return item;
		return null;
	}

	public static ArrayList<String> getAllTitles() {
		ArrayList<String> items = new ArrayList<String>();
		for (ShortUrlTimeSpan item : ShortUrlTimeSpan.values())
			items.add(item.getTitle());
		return items;
	}
}
