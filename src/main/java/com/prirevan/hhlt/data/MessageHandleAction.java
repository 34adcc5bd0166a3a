/*
 * Enum of actions a user can take on a message, with a reverse lookup from the chosen menu text.
 */
package com.prirevan.hhlt.data;

/**
 * 消息处理动作，Id 发送到服务器 MessageService/UpdateHandled，Title 为菜单文字（不可重复）
 */
public enum MessageHandleAction implements IEnumBase {
	IKnow(0, "知道了"), Agree(1, "同意"), Refuse(2, "拒绝"), AgreeAddFriend(3, "加为好友"), LeaveNotify(
			4, "离开时提醒"), EnterNotify(5, "进入时提醒"), Delete(6, "删除");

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

	MessageHandleAction(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Matches with equals and returns the first hit, so if two actions shared a Title the later
	 * one could never be returned; that is why Titles must stay distinct.
	 */
	public static MessageHandleAction getByTitle(String title) {
		for (MessageHandleAction item : MessageHandleAction.values())
			if (item.getTitle().equals(title))
				return item;
		return null;
	}
}
