/*
 * Describes a shared terminal and the user tied to it: ids, names, icon, avatar, concern state and
 * share level, held as plain fields with direct accessors and no checks.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MShareDevice implements Serializable {

    private String ConcernTimeSpan;
    /**
     * NickName and UserNickName are separate fields with no fallback between them; each getter
     * returns only its own value, which may be null.
     */
    private String NickName;
    private String UserNickName;
    private String TerminalIcon;
    private String UserAvatar;//用户头像url

    /**
     * Stored as a raw int with no range check; what each value means is left to callers.
     */
    private int ConcernState;
    /**
     * A raw int here, whereas MPoi and MRoute hold a ShareSecurityLevel object; nothing in this
     * class converts between the two forms.
     */
    private int ShareLevel;
    private int TerminalId;
    private int UserId;
    private boolean IsCustomAvatar;

    public MShareDevice() {
    }

    public int getConcernState() {
        return ConcernState;
    }

    public void setConcernState(int concernState) {
        ConcernState = concernState;
    }

    public int getShareLevel() {
        return ShareLevel;
    }

    public void setShareLevel(int shareLevel) {
        ShareLevel = shareLevel;
    }

    public int getTerminalId() {
        return TerminalId;
    }

    public void setTerminalId(int terminalId) {
        TerminalId = terminalId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getConcernTimeSpan() {
        return ConcernTimeSpan;
    }

    public void setConcernTimeSpan(String concernTimeSpan) {
        ConcernTimeSpan = concernTimeSpan;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getUserNickName() {
        return UserNickName;
    }

    public void setUserNickName(String userNickName) {
        UserNickName = userNickName;
    }

    public String getTerminalIcon() {
        return TerminalIcon;
    }

    public void setTerminalIcon(String terminalIcon) {
        TerminalIcon = terminalIcon;
    }

    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }

    public void setIsCustomAvatar(boolean isCustomAvatar) {
        IsCustomAvatar = isCustomAvatar;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setUserAvatar(String useravatar) {
        UserAvatar = useravatar;
    }

}
