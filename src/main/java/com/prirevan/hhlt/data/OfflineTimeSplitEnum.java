/*
 * Enum of offline recording intervals, with a lookup by list position so a selected array entry
 * maps to its interval.
 */
package com.prirevan.hhlt.data;

/**
 * 离线记录间隔，Id 为秒数，顺序与 R.array.splite_time_second 及 OfflineService.getSplitIndex 一致
 */
public enum OfflineTimeSplitEnum implements IEnumBase {
	FiveSecond(5, "5秒"), TenSecond(10, "10秒"), ThirtySecond(30, "30秒"), OneMinute(
			60, "1分钟");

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

	OfflineTimeSplitEnum(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * 按序号取值，序号与 R.array.splite_time_second 的位置一致
	 */
	public static OfflineTimeSplitEnum getByIndex(int index) {
		// Compares ordinal, the declaration position, not the Id: index 2 gives ThirtySecond,
		// whose Id is 30, and any index outside 0 to 3 returns null.
		for (OfflineTimeSplitEnum item : OfflineTimeSplitEnum.values())
			if (item.ordinal() == index)
				return item;
		return null;
	}
}
