/*
 * Enum of message kinds, with a reverse lookup from the numeric type code stored for each message.
 */
package com.prirevan.hhlt.data;

/**
 * 消息类型，Id 为服务器保存的消息类型号
 */
public enum MessageType implements IEnumBase {
	DeviceConcern(0, "设备关注请求"), DeviceShare(1, "设备分享"), DeviceDirectConcern(2,
			"设备直接关注"), PoiConcern(3, "地址点关注"), PoiShare(4, "地址点分享"), RouteConcern(
			5, "路线关注"), RouteShare(6, "路线分享"), FriendAdd(7, "好友申请"), EnclosureIn(
			8, "进入围栏"), EnclosureOut(9, "离开围栏");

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

	MessageType(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Linear scan by Id, which runs from 0 to 9; any other code returns null, so callers must
	 * handle an unknown type.
	 */
	public static MessageType getById(int id) {
		for (MessageType item : MessageType.values())
			if (item.getId() == id)
				return item;
		return null;
	}
}
