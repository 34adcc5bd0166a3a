/*
 * Describes a user related to devices as a serializable bean: the id, nickname and avatar, counts
 * of concerning and shared devices, a concern state code and time span, and whether the user was
 * confirmed as a phone friend, along with a friend remark. It stores values only and checks
 * nothing between them. The avatar starts at a default path, the other strings start null, the
 * counts start at 0 and the flags start false.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/**
 * 设备用户
 */

public class MDeviceUser implements Serializable {

    /**
     * Does nothing, so every field keeps its initializer or Java default until a setter runs.
     */
    public MDeviceUser() {
    }

    private int UserId;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
    }

    private String UserNickName;    // 设备用户名

    public String getUserNickName() {
        return UserNickName;
    }
    public void setUserNickName(String value) {
        UserNickName = value;
    }

    /**
     * The default path means an unset avatar reads back non-null, unlike UserNickName, which reads
     * back null until it is set.
     */
    private String UserAvatar = "Avatar/UserDefault.png";    // 设备用户头像
    public String getUserAvatar() {
        return UserAvatar;
    }
    public void setUserAvatar(String value) {
        UserAvatar = value;
    }


    private int ConcerningDeviceCount;	// 关注中设备数量
    public int getConcerningDeviceCount() {
        return ConcerningDeviceCount;
    }
    public void setConcerningDeviceCount(int value) {
        ConcerningDeviceCount = value;
    }

    private int SharedDeviceCount;	// 分享给我的设备数量
    public int getSharedDeviceCount() {
        return SharedDeviceCount;
    }
    public void setSharedDeviceCount (int value) {
        SharedDeviceCount = value;
    }

    /**
     * A bare int with no range checked here; what each value means is decided by the code that
     * sets and reads it.
     */
    private int ConcernState;    // 关注状态
    public int getConcernState() {
        return ConcernState;
    }
    public void setConcernState(int value) {
        ConcernState = value;
    }

    private String ConcernTimeSpan;
    public String getConcernTimeSpan() {
        return ConcernTimeSpan;
    }
    public void setConcernTimeSpan(String value) {
        ConcernTimeSpan = value;
    }

    /** 是否具有自定义头像
     */
    private boolean IsCustomAvatar;
    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }
    public void setIsCustomAvatar(boolean value) {
        IsCustomAvatar = value;
    }


    private boolean FriendConfirmed;    // 是否已经通过"手机好友"进行确认
    public boolean getFriendConfirmed() {
        return FriendConfirmed;
    }
    public void setFriendConfirmed(boolean value) {
        FriendConfirmed = value;
    }

    private String FriendRemark;    // 手机好友中的用户备注
    public String getFriendRemark() {
        return FriendRemark;
    }
    public void setFriendRemark(String value) {
        FriendRemark = value;
    }
}
