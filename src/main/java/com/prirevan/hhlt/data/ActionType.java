/*
 * Enum of list-page actions exposing a numeric Id and a display Title through IEnumBase, with Ids
 * 0 to 2 following declaration order.
 */
package com.prirevan.hhlt.data;

/**
 * 列表页面的操作类型，作为 "Action" 参数在页面间传递
 */
public enum ActionType implements IEnumBase {
	RouteConcern(0, "路线关注"), RouteShare(1, "路线分享"), RouteListShareable(2,
			"可关注的路线");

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

	ActionType(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}
}
