/*
 * Holds one position report for a terminal as a serializable bean. The report has a group id,
 * battery level, current and previous location state codes, an offline time, latitude and
 * longitude, terminal and upload times, speed, direction, an address, and the id and table of the
 * upstream message. getAddress is the only getter that alters what was stored. Three static
 * helpers turn state codes into Chinese names: getOnlineStateName also takes an online flag,
 * getStateName maps codes 0 to 3, and getPrevStateName maps only 0 and 1.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 设备位置
 */

public class MGpsInfo implements Serializable {
    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }

    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private int GroupId;
    public int getGroupId() {
        return GroupId;
    }

    public void setGroupId(int value) {
        GroupId = value;
    }


    private int BatteryLevel;    // 电池电量 终端电量
    public int getBatteryLevel() {
        return BatteryLevel;
    }

    public void setBatteryLevel(int value) {
        BatteryLevel = value;
    }


    private int State;    // 定位状态卫星/基站/无/静止
    public int getState() {
        return State;
    }
    public void setState(int value)
    {
        State = value;
    }


    private int PrevState;    // 定位状态  0/卫星 1/基站
    public int getPrevState() {
        return PrevState;
    }

    public void setPrevState(int Value) {
        PrevState = Value;
    }


    /**
     * Stored as a plain int with no unit or range enforced here, and it is not consulted by the
     * state-name helpers below.
     */
    private int OfflineTime;    // 离线时间
    public int getOfflineTime() {
        return OfflineTime;
    }

    public void setOfflineTime(int Value) {
        OfflineTime = Value;
    }

    private double Lat;    // 纬度
    public double getLat() {
        return Lat;
    }
    public void setLat(double Value) {
        Lat = Value;
    }

    private double Lng;    // 经度
    public double getLng() {
        return Lng;
    }

    public void setLng(double Value) {
        Lng = Value;
    }

    private String LastTime;    // 终端时间(最后一次采样点时间)
    public String getLastTime() {
        return LastTime;
    }
    public void setLastTime(String Value) {
        LastTime = Value;
    }

    private String UpTime;	// 上传时间(采样点的上传时间)
    public String getUpTime() {
        return UpTime;
    }

    public void setUpTime(String Value)
    {
        UpTime = Value;
    }

    private double Speed;
    public double getSpeed() {
        return Speed;
    }

    public void setSpeed(double Value) {
        Speed = Value;
    }

    private String Address;

    public String getAddress() {
        // Returns an empty string in place of null and also in place of the literal text "null",
        // so callers can display the result without a check. Any other stored value, including an
        // empty string, passes through unchanged.
        if (Address != null && !Address.equals("null")) {
            return Address;
        } else {
            return "";
        }
    }

    public void setAddress(String Value) {
        Address = Value;
    }


    private int UpMessageId;
    public int getUpMessageId() {
        return UpMessageId;
    }
    public void setUpMessageId(int value) {
        UpMessageId = value;
    }


    private String UpMessageTable;
    public String getUpMessageTable() {
        return UpMessageTable;
    }
    public void setUpMessageTable(String value) {
        UpMessageTable = value;
    }

    private int Direction;
    public int getDirection() {
        return Direction;
    }
    public void setDirection(int value) {
        Direction = value;
    }


    /** 卫星，基站，无法定位 的状态
     */
    public static String getOnlineStateName(int statecode, boolean online) {
        // Offline takes precedence: when online is false, statecode is ignored and the
        // not-uploaded label is returned. When online, codes 0 to 3 map to satellite positioning,
        // base station positioning, unable to locate and stationary. Any other code leaves the
        // empty string, so (5, true) returns "".
        String statename = "";
        if (!online)
        {
            statename = "未上传";
        }
        else
        {
            switch (statecode)
            {
                case 0:
                    statename = "卫星定位";
                    break;
                case 1:
                    statename = "基站定位";
                    break;
                case 2:
                    statename = "无法定位";
                    break;
                case 3:
                    statename = "静止";
                    break;
                default:
                    break;
            }
        }
        return statename;
    }

    /**
     * Covers only 0 and 1, the two values noted on PrevState; any other value, including 2 or 3,
     * returns an empty string.
     */
    public static String getPrevStateName(int prevstate) {
        String statecode = "";
        switch (prevstate)
        {
            case 0:
                statecode = "卫星";
                break;
            case 1:
                statecode = "基站";
                break;
            default:
                break;
        }
        return statecode;

    }

    /**
     * Uses the same codes as getOnlineStateName without the online check, with shorter names for 0
     * and 1; for example, 1 gives base station. Unknown codes return an empty string.
     */
    public static String getStateName(int state) {
        String statecode = "";
        switch (state)
        {
            case 0:
                statecode = "卫星";
                break;
            case 1:
                statecode = "基站";
                break;
            case 2:
                statecode = "无法定位";
                break;
            case 3:
                statecode = "静止";
                break;
            default:
                break;
        }
        return statecode;
    }
}
