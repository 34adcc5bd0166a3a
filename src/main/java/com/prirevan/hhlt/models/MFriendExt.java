/*
 * Serializable record of one friend relation: owner and friend ids and names, a remark, a
 * validation message, a confirmation flag, the creation time and the friend's user details. Owner
 * fields and the validation message have only setters, while Id, Confirmed, CreateTime and
 * UserDetail have only getters, so those four get their values other than through this class's
 * methods.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 好友
 */

public class MFriendExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private int Id;
    public int getId() {
        return Id;
    }

    private int OwnerId;
    public void setOwnerId(int value) {
        OwnerId = value;
    }

    private String OwnerName;
    public void setOwnerName(String value) {
        OwnerName = value;
    }

    private int FriendId;
    public int getFriendId() {
        return FriendId;
    }
    public void setFriendId(int value) {
        FriendId = value;
    }

    private String FriendName;
    public String getFriendName() {
        return FriendName;
    }
    public void setFriendName(String value) {
        FriendName = value;
    }

    private String Remark;    // 备注
    public String getRemark() {
        return Remark;
    }
    public void setRemark(String value) {
        Remark = value;
    }

    private String ValidateMsg;    // 验证信息
    public void setValidateMsg(String value) {
        ValidateMsg = value;
    }

    private boolean Confirmed;    // 对方是否已确认
    public boolean getConfirmed() {
        return Confirmed;
    }

    private String CreateTime;
    public String getCreateTime() {
        return CreateTime;
    }

    /**
     * An object field, so it stays null until something outside this class fills it; check it
     * before reading a nickname or avatar.
     */
    private MUserBase UserDetail;    // 好友的用户信息
    public MUserBase getUserDetail() {
        return UserDetail;
    }
}
