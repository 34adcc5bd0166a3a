/*
 * Describes one user who concerns a device as a serializable bean: the user's id, nickname and
 * avatar, a custom-avatar flag, and the concern period as begin and end time strings along with
 * expired and forever flags. It only stores what the setters receive. Neither flag is derived from
 * the time strings, so callers must keep them consistent.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 设备关注者
 */

public class MDeviceConcerner implements Serializable {
    private int UserId ;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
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

    private boolean IsExpired;
    public boolean getIsExpired() {
        return IsExpired;
    }
    public void setIsExpired(boolean value) {
        IsExpired = value;
    }

    private boolean IsForever;
    public boolean getIsForever() {
        return IsForever;
    }
    public void setIsForever(boolean value) {
        IsForever = value;
    }

    private String ConcernBeginTime ;
    public String getConcernBeginTime() {
        return ConcernBeginTime;
    }
    public void setConcernBeginTime(String value) {
        ConcernBeginTime = value;
    }

     private String ConcernEndTime ;
     public String getConcernEndTime() {
         return ConcernEndTime;
     }

     public void setConcernEndTime(String value) {
         ConcernEndTime = value;
     }

    private String UserNickName;
    public String getUserNickName() {
        return UserNickName;
    }
    public void setUserNickName(String value) {
        UserNickName = value;
    }

    /**
     * Starts at the default user avatar path under Avatar/, so a concerner whose avatar is never
     * set still reads back a non-null path.
     */
    private String UserAvatar = "Avatar/UserDefault.png";
    public String getUserAvatar() {
        return UserAvatar;
    }
    public void setUserAvatar(String value) {
        UserAvatar = value;
    }
}
