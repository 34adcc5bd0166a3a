/*
 * Serializable read-only view of a user's id, nickname, avatar path and whether that avatar is
 * custom. No setters exist here, so the values are filled from outside this class.
 */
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

    private String UserNickName;
    public String getUserNickName() {
        return UserNickName;
    }

    private String UserAvatar;    // 头像路径
    public String getUserAvatar() {
        return UserAvatar;
    }

    private boolean IsCustomAvatar;    // 是否自定义头像
    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }
}
