/*
 * Holds the settings of one history track query as a serializable bean: a begin and end time as
 * strings, the terminal id, a state filter, ownership and descending-order flags, a concerner id
 * and a count of recent points. Each setter stores its value unchanged and each getter returns it,
 * with no checks between fields; int fields start at 0 and boolean fields at false until set.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 历史轨迹参数
 */

public class HistoryTrackParameters implements Serializable {

    private String BeginTime;
    public String getBeginTime() {
        return BeginTime;
    }
    public void setBeginTime(String value) {
        BeginTime = value;
    }

    private String EndTime;
    public String getEndTime() {
        return EndTime;
    }
    public void setEndTime(String value) {
        EndTime = value;
    }

    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }
    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private int StateFilter;
    public int getStateFilter() {
        return StateFilter;
    }
    public void setStateFilter(int value) {
        StateFilter = value;
    }

    private boolean IsTerminalOwner;
    public boolean getIsTerminalOwner() {
        return IsTerminalOwner;
    }
    public void setIsTerminalOwner(boolean value) {
        IsTerminalOwner = value;
    }

    private boolean OrderByDesc;
    public boolean getOrderByDesc() {
        return OrderByDesc;
    }
    public void setOrderByDesc(boolean value) {
        OrderByDesc = value;
    }

    private int ConcernerId;
    public int getConcernerId() {
        return ConcernerId;
    }
    public void setConcernerId(int value) {
        ConcernerId = value;
    }


    /**
     * Stays 0 when never set, and this class places no range on it, so any limit on how many
     * recent points are picked is left to the code that reads it.
     */
    private int PickRecentPoints;
    public int getPickRecentPoints() {
        return PickRecentPoints;
    }
    public void setPickRecentPoints(int value) {
        PickRecentPoints = value;
    }

}
