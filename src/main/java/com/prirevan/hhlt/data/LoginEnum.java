/*
 * Enum of login and registration results whose Id is a result code and whose Title is the message
 * shown to the user.
 */
package com.prirevan.hhlt.data;

/**
 * 登录（注册）结果，即 MUser.CheckUser，Title 为提示信息
 */
public enum LoginEnum implements IEnumBase {
	Normal(0, "登录成功"), UserStop(1, "该用户已被停用"), ServerError(2, "服务器连接失败，请稍后重试"),
	PasswordError(3, "密码错误"), UserNotExist(4, "该用户不存在"), UserExist(5, "该用户名已被注册");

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

	LoginEnum(int id, String title) {
		this.setId(id);
		this.setTitle(title);
	}

	/**
	 * Linear scan by result code; codes outside 0 to 5, such as 6 or -1, return null, so check the
	 * result before reading its Title.
	 */
	public static LoginEnum getById(int id) {
		for (LoginEnum item : LoginEnum.values())
			if (item.getId() == id)
				return item;
		return null;
	}
}
