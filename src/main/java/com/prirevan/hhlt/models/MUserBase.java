package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 用户基本信息（UserService/QueryUserBases）
 */

public class MUserBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private int UserId;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
    }

    private String UserNickName;
    public String getUserNickName() {
        return UserNickName;
    }
    public void setUserNickName(String value) {
        UserNickName = value;
    }

    private String UserAvatar;    // 头像路径
    public String getUserAvatar() {
        return UserAvatar;
    }
    public void setUserAvatar(String value) {
        UserAvatar = value;
    }

    private boolean IsCustomAvatar;    // 是否自定义头像
    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }
    public void setIsCustomAvatar(boolean value) {
        IsCustomAvatar = value;
    }
}
