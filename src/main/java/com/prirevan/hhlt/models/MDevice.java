/*
 * Describes one tracked terminal as a serializable bean: its id, code and nickname, an int type
 * code, current and previous state codes, an icon, and the owner's id, nickname and avatar. It
 * also holds a share level and the latest position as an MGpsInfo. Apart from the accessors, only
 * isWGS84Coordinate computes anything, deciding from terminalType whether the coordinates are
 * WGS84. TerminalIcon starts with a default path, while the other reference fields start null. The
 * three int constants at the end classify devices as owned, concerning or concerned, and nothing
 * in this class reads them.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.TerminalType;

import java.io.Serializable;

/** 跟踪设备
 */

public class MDevice implements Serializable {

    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }
    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private String TerminalCode;
    public String getTerminalCode() {
        return TerminalCode;
    }
    public void setTerminalCode(String value) {
        TerminalCode= value;
    }

    private String NickName;
    public String getNickName() {
        return NickName;
    }
    public void setNickName(String value) {
        NickName = value;
    }

    // 终端类型
    private int terminalType;
    /**
     * Kept as a plain int code, not as the TerminalType enum; isWGS84Coordinate is the only place
     * here that compares it to an enum constant.
     */
    public int getTerminalType() {
        return terminalType;
    }
    public void setTerminalType(int value) {
        terminalType = value;
    }

    private int TerminalState;    // 当前设备状态

    /** 当前设备状态
     */
    public int getTerminalState() {
        return TerminalState;
    }

    public void setTerminalState(int value) {
        TerminalState = value;
    }

    /**
     * Starts as a relative path under Avatar/, so an icon that is never set still reads back
     * non-null; passing null to the setter replaces it with null.
     */
    private String TerminalIcon = "Avatar/DeviceDefault.png";
    public String getTerminalIcon() {
        return TerminalIcon;
    }
    public void setTerminalIcon(String value) {
        TerminalIcon = value;
    }

    private int UserId;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
    }

    private boolean Online;
    public boolean getOnline() {
        return Online;
    }
    public void setOnline(boolean value) {
        Online = value;
    }


    private String UserNickName;
    public String getUserNickName() {
        return UserNickName;
    }
    public void setUserNickName(String value) {
        UserNickName = value;
    }

    private String ConcernTimeSpanString;
    public String getConcernTimeSpanString() {
        return ConcernTimeSpanString;
    }
    public void setConcernTimeSpanString(String value) {
        ConcernTimeSpanString = value;
    }

    private ShareSecurityLevel ShareLevel;


    // 共享级别
    public ShareSecurityLevel getShareLevel() {
        return ShareLevel;
    }
    public void setShareLevel(ShareSecurityLevel value) {
        ShareLevel = value;
    }

    /**
     * Null until setGpsInfo is called, so callers must check it before reading position fields
     * such as Lat or Lng through it.
     */
    private MGpsInfo GpsInfo;
    public MGpsInfo getGpsInfo() {
        return GpsInfo;
    }
    public void setGpsInfo (MGpsInfo value) {
        GpsInfo = value;
    }

    private int TerminalConcernNum;
    public int getTerminalConcernNum() {
        return TerminalConcernNum;
    }
    public void setTerminalConcernNum(int value) {
        TerminalConcernNum = value;
    }

    private boolean IsCustomAvatar;
    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }
    public void setIsCustomAvatar(boolean value) {
        IsCustomAvatar = value;
    }

    private String UserAvatar;
    public String getUserAvatar() {
        return UserAvatar;
    }
    public void setUserAvatar(String value) {
        UserAvatar = value;
    }

    private int TerminalModeType;
    public int getTerminalModeType() {
        return TerminalModeType;
    }
    public void setTerminalModeType(int value) {
        TerminalModeType = value;
    }

    //上一次的状态
    private int LastState;
    public int getLastState() {
        return LastState;
    }
    public void setLastState(int value) {
        LastState = value;
    }

    /** 是否是GPS坐标
     */
    public boolean isWGS84Coordinate() {
        // Compares the int against the ordinal of TerminalType.PortableLocator, so the result
        // depends on where that constant is declared in its enum. For example, if it is declared
        // third, only terminalType 2 returns true. Reordering the enum silently changes which
        // stored codes count as WGS84.
        return terminalType == TerminalType.PortableLocator.ordinal();
    }

    /**  我自己的设备 */
    public static final int DEVICE_TYPE_OWNED = 0;
    /**  关注中的设备 */
    public static final int DEVICE_TYPE_CONCERNING = 1;
    /** 他人共享设备 */
    public static final int DEVICE_TYPE_CONCERNED =2;
}
