/*
 * Choices for how long a terminal is shared, each carrying an id and a display title, with an
 * id-to-constant lookup.
 */
package com.prirevan.hhlt.data;

public enum TerminalShareTimeType implements IEnumBase {
	/**
	 * FiveMinute was given id 6 although it is the shortest span, so ids do not follow duration.
	 */
	OneHour(0, "一小时"), OneDay(1, "一天"), OneWeek(2, "一周"), OneMonth(3, "一月"), Forever(
			4, "长期"), SpecifiedSpan(5, "指定时间段"), FiveMinute(6, "五分钟");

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

	TerminalShareTimeType(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Returns null for any id outside 0 to 6.
	 */
	public static TerminalShareTimeType getById(int id) {
		for (TerminalShareTimeType item : TerminalShareTimeType.values())
			if (item.getId() == id) {
				return item;
			}
		return null;
	}
}
