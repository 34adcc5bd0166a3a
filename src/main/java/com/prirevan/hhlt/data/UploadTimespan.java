/*
 * Upload interval choices, each storing its length in milliseconds and a display title, with a
 * lookup by list position.
 */
package com.prirevan.hhlt.data;

public enum UploadTimespan {
	/**
	 * Each value is seconds times 1000, for example ThreeMinute is 3 * 60 * 1000 = 180000.
	 */
	TenSecond(10000, "10秒"), ThirtySecond(30000,
			"30秒"), OneMinute(60000, "1分钟"), ThreeMinute(
			180000, "3分钟"), FiveMinute(300000, "5分钟"), TenMinute(
			600000, "10分钟");

	private int mMilliseconds;
	private String mTitle;

	public int getMilliseconds() {
		return mMilliseconds;
	}

	private void setMilliseconds(int mMilliseconds) {
		this.mMilliseconds = mMilliseconds;
	}

	public String getTitle() {
		return mTitle;
	}

	private void setTitle(String mTitle) {
		this.mTitle = (mTitle);
	}

	UploadTimespan(int milliseconds, String title) {
		this.setMilliseconds(milliseconds);
		this.setTitle(title);
	}

	public static UploadTimespan getByIndex(int index) {
		for (UploadTimespan type : UploadTimespan.values()) {
			if (type.ordinal() == index)
				return type;
		}
		// An index that matches no ordinal (negative, or 6 and up) gives ThirtySecond, which is
		// ordinal 1.
		return ThirtySecond;
	}
}
