/*
 * Maps each share visibility level to an id, a display title and three drawable resources: one for
 * points of interest, one for routes and one for terminals. Callers look up a level by id with
 * getById and read its icons for the item being drawn.
 */
package com.prirevan.hhlt.data;

import com.prirevan.hhlt.R;

/**
 * 分享安全级别。前四项 Id 与序号相同，界面列表按此顺序排列，选中位置即为 Id
 */
public enum ShareSecurityLevel implements IEnumBase {
	OnlyMyself(0, "仅自己可见", R.drawable.poi_onlymyself, R.drawable.icon_route_red0,
			R.drawable.onlymyself), OnlyFriend(1, "好友可见", R.drawable.poi_onlyfriend,
			R.drawable.icon_route_red1, R.drawable.onlyfriend), AllUser(2, "所有人可见",
			R.drawable.poi_alluser, R.drawable.icon_route_red2, R.drawable.alluser), FullPublic(
			3, "完全公开", R.drawable.poi_concern_fullpublic, R.drawable.icon_route_red2,
			R.drawable.fullpublic), NoCotegory(-1, "不分类", R.drawable.icon_nopoicotegory,
			R.drawable.icon_route_red0, R.drawable.onlymyself);

	private int Id;
	private String Title;
	private int PoiIconResId;
	private int RouteIconResId;
	private int TerminalIconResId;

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

	public int getPoiIconResId() {
		return this.PoiIconResId;
	}

	public int getRouteIconResId() {
		return this.RouteIconResId;
	}

	public int getTerminalIconResId() {
		return this.TerminalIconResId;
	}

	/**
	 * Id and title go through the package-private setters, while the three icon ids are assigned
	 * directly; all five values are fixed per constant.
	 */
	ShareSecurityLevel(int id, String title, int poiIconResId,
			int routeIconResId, int terminalIconResId) {
		this.setId(id);
		this.setTitle(title);
		this.PoiIconResId = poiIconResId;
		this.RouteIconResId = routeIconResId;
		this.TerminalIconResId = terminalIconResId;
	}

	/**
	 * Linear scan over values(). An id with no match, such as 4, yields null, so callers must
	 * check; -1 returns NoCotegory.
	 */
	public static ShareSecurityLevel getById(int id) {
		for (ShareSecurityLevel item : ShareSecurityLevel.values())
			if (item.getId() == id)
				return item;
		return null;
	}
}
