/*
 * Holds the state of one user: id, nickname, password, avatar path and custom-avatar flag, a state
 * string, the mobile terminal name, code and id, the login check value, the security question and
 * answer, and a UserSync object of version counters. The constructor fills in a default avatar and
 * a normal login state, so a freshly created user already has both before any setter runs. Only
 * the nickname getter adds logic, substituting a guest label for an empty name; every other
 * accessor reads or writes its field directly.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.LoginEnum;

import java.io.Serializable;

/**
 * 用户类，记录用户信息
 * User class, record user information
 */
public class MUser implements Serializable {
	/**
	 * 构造函数
	 */
	public MUser() {
		// Default avatar path; IsCustomAvatar keeps its default of false, which matches this
		// built-in image.
		setUserAvatar("Avatar/UserDefault.png");
		// Starts every new user in the Normal login state rather than null, so callers reading
		// getCheckUser get a value even before any login step sets one.
		setCheckUser(LoginEnum.Normal);
	}

	/**
	 * 用户编号
	 * 
	 * @category[getter]获取用户编号
	 * @category[setter]设置用户编号
	 * @category[property]用户编号
	 */
	private int UserId;

	/**
	 * 用户昵称
	 * 
	 * @category[getter]获取用户昵称
	 * @category[setter]设置用户昵称
	 * @category[property]用户昵称
	 */
	private String UserNickName;

	/**
	 * 用户密码
	 * 
	 * @category[getter]获取用户密码
	 * @category[setter]设置用户密码
	 * @category[property]用户密码
	 */
	private String UserPassword;

	/**
	 * 用户头像
	 * 
	 * @category[getter]获取用户头像
	 * @category[setter]设置用户头像
	 * @category[property]用户头像
	 */
	private String UserAvatar;

	/**
	 * 用户状态
	 * 
	 * @category[getter]获取用户状态
	 * @category[setter]设置用户状态
	 * @category[property]用户状态
	 */
	private String UserState;

	/**
	 * 手机终端名称
	 * 
	 * @category[getter]获取手机终端名称
	 * @category[setter]设置手机终端名称
	 * @category[property]手机终端名称
	 */
	private String MobileName;

	/**
	 * 手机终端号码
	 * 
	 * @category[getter]获取手机终端号码
	 * @category[setter]设置手机终端号码
	 * @category[property]手机终端号码
	 */
	private String MobileCode;

	/**
	 * 手机终端编号
	 * 
	 * @category[getter]获取手机终端编号
	 * @category[setter]设置手机终端编号
	 * @category[property]手机终端编号
	 */
	private int MobileId;

	/**
	 * 是否自定义头像
	 * 
	 * @category[getter]获取是否自定义头像
	 * @category[setter]设置是否自定义头像
	 * @category[property]是否自定义头像
	 */
	private boolean IsCustomAvatar;

	/**
	 * 检测用户是否已登录
	 * 
	 * @category[getter]获取检测用户是否已登录
	 * @category[setter]设置检测用户是否已登录
	 * @category[property]检测用户是否已登录
	 */
	private LoginEnum CheckUser;


	/**
	 * 用户密保问题
	 * 
	 * @category[getter]用户密保问题
	 * @category[setter]用户密保问题
	 * @category[property]用户密保问题
	 */
	private String UserQuestion;
	/**
	 * 用户密保答案
	 * 
	 * @category[getter]用户密保答案
	 * @category[setter]用户密保答案
	 * @category[property]用户密保答案
	 */
	private String UserAnswer;
	
	/**
	 * 用户同步
	 * 
	 * @category[getter]用户同步
	 * @category[setter]用户同步
	 * @category[property]用户同步
	 */
	private UserSync UserSync;
	

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getUserNickName() {
		// Only the exact empty string is replaced with the guest label 游客; a null nickname fails
		// this check and is returned as null, and a string of spaces is returned unchanged.
		if ("".equals(UserNickName))
			return "游客";
		return UserNickName;
	}

	public void setUserNickName(String userNickName) {
		UserNickName = userNickName;
	}

	public String getUserPassword() {
		return UserPassword;
	}

	public void setUserPassword(String userPassword) {
		UserPassword = userPassword;
	}

	public String getUserAvatar() {
		return UserAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		UserAvatar = userAvatar;
	}

	public String getUserState() {
		return UserState;
	}

	public void setUserState(String userState) {
		UserState = userState;
	}

	public String getMobileName() {
		return MobileName;
	}

	public void setMobileName(String mobileName) {
		MobileName = mobileName;
	}

	public String getMobileCode() {
		return MobileCode;
	}

	public void setMobileCode(String mobileCode) {
		MobileCode = mobileCode;
	}

	public int getMobileId() {
		return MobileId;
	}

	public void setMobileId(int mobileId) {
		MobileId = mobileId;
	}

	public boolean getIsCustomAvatar() {
		return IsCustomAvatar;
	}

	public void setIsCustomAvatar(boolean isCustomAvatar) {
		IsCustomAvatar = isCustomAvatar;
	}

	public LoginEnum getCheckUser() {
		return CheckUser;
	}

	public void setCheckUser(LoginEnum checkUser) {
		CheckUser = checkUser;
	}
	
	public String getUserQuestion() {
		return UserQuestion;
	}

	public void setUserQuestion(String userQuestion) {
		UserQuestion = userQuestion;
	}

	public String getUserAnswer() {
		return UserAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		UserAnswer = userAnswer;
	}


	public UserSync getUserSync() {
		return UserSync;
	}

	public void setUserSync(UserSync userSync) {
		// The UserSync object is stored by reference, so later changes made to it through the
		// caller show through this user.
		UserSync = userSync;
	}
}
