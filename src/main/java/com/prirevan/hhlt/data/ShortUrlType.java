/*
 * Short-URL content kinds, each with an id and a display title; getById maps a stored id back to
 * its constant.
 */
package com.prirevan.hhlt.data;

public enum ShortUrlType implements IEnumBase {
	DeviceLocation(0, "设备位置"), PoiLocation(1, "地址点位置"), DeviceTrack(2, "设备轨迹"), PoiCategory(
			3, "地址点分类"), Route(4, "路线分类");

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

	ShortUrlType(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Ids 0 to 4 match declaration order. An unknown id returns null, so callers must check for
	 * null.
	 */
	public static ShortUrlType getById(int id) {
		for (ShortUrlType item : ShortUrlType.values())
			if (item.getId() == id)
				return item;
		return null;
	}
}
