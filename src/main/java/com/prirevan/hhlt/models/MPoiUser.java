/*
 * Holds a user summary: id, nickname, avatar, counts of concerned and shared points of interest,
 * and the friend confirmation flag and remark.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MPoiUser implements Serializable {

    private int UserId;
    /**
     * Both counts are plain ints stored as given; neither is recomputed from any list.
     */
    private int ConcerningPoiCount;
    private int SharedPoiCount;
    private String UserNickName;
    /**
     * Starts as a relative default path, so a user whose avatar is never set still has one;
     * setUserAvatar(null) replaces it with null instead of restoring the default.
     */
    private String UserAvatar = "Avatar/UserDefault.png";
    private boolean IsCustomAvatar;
    private boolean FriendConfirmed;
    private String FriendRemark;

    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }

    public void setIsCustomAvatar(boolean isCustomAvatar) {
        IsCustomAvatar = isCustomAvatar;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getConcerningPoiCount() {
        return ConcerningPoiCount;
    }

    public void setConcerningPoiCount(int concerningPoiCount) {
        ConcerningPoiCount = concerningPoiCount;
    }

    public int getSharedPoiCount() {
        return SharedPoiCount;
    }

    public void setSharedPoiCount(int sharedPoiCount) {
        SharedPoiCount = sharedPoiCount;
    }

    public String getUserNickName() {
        return UserNickName;
    }

    public void setUserNickName(String userNickName) {
        UserNickName = userNickName;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        UserAvatar = userAvatar;
    }

    public boolean getFriendConfirmed() {
        return FriendConfirmed;
    }

    public void setFriendConfirmed(boolean friendConfirmed) {
        FriendConfirmed = friendConfirmed;
    }

    public String getFriendRemark() {
        return FriendRemark;
    }

    public void setFriendRemark(String friendRemark) {
        FriendRemark = friendRemark;
    }
}
