/*
 * Serializable track record with owner, terminal, type code, name, remark, timestamps, total
 * seconds, length in kilometres, upload state and attached TrackData. Beyond the accessors, it
 * formats the duration and length as Chinese display text and maps the type code to a label.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.TrackData;

import java.io.Serializable;
import java.text.DecimalFormat;

/** 轨迹记录（OfflineService/GetTrackRecords、SaveTrackRecord，本地 TrackRecord 表）
 */

public class MTrackRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int Id;
    public int getId() {
        return Id;
    }

    private int UserId;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
    }

    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }
    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private int Type;    // 1:单点 2:步行 3:单车 4:驾车
    public int getType() {
        return Type;
    }
    public void setType(int value) {
        Type = value;
    }

    private String Name;
    public String getName() {
        return Name;
    }
    public void setName(String value) {
        Name = value;
    }

    private String Remark;
    public String getRemark() {
        return Remark;
    }
    public void setRemark(String value) {
        Remark = value;
    }

    private String CreateTime;
    public String getCreateTime() {
        return CreateTime;
    }
    public void setCreateTime(String value) {
        CreateTime = value;
    }

    private String StartTime;
    public void setStartTime(String value) {
        StartTime = value;
    }

    private String EndTime;
    public String getEndTime() {
        return EndTime;
    }
    public void setEndTime(String value) {
        EndTime = value;
    }

    private long TotalTime;    // 总耗时（秒）
    public long getTotalTime() {
        return TotalTime;
    }
    public void setTotalTime(long value) {
        TotalTime = value;
    }

    private double Length;    // 总长度（公里）
    public double getLength() {
        return Length;
    }
    public void setLength(double value) {
        Length = value;
    }

    private int State;    // 0:未上传 1:已上传
    public int getState() {
        return State;
    }
    public void setState(int value) {
        State = value;
    }

    private TrackData TrackData;    // 轨迹数据
    public TrackData getTrackData() {
        return TrackData;
    }
    public void setTrackData(TrackData value) {
        TrackData = value;
    }

    /**
     * Same helpers as OfflineGPS: TotalTime is seconds and Length is kilometres.
     */
    public String getTotleTimeForStr() {
        String timeStr = "";
        // Sixty seconds are added before splitting, so the minute shown is one more than the whole
        // minutes elapsed. Example: TotalTime 3725 gives time 3785, days 0, hours 1, minutes 63 -
        // 60 = 3, and the text 1小时3分钟.
        long time = getTotalTime() + 60;
        long days = time / (60 * 60 * 24);
        long hours = (time / (60 * 60) - (days * 24));
        long minutes = (time / 60 - (days * 24 * 60) - (hours * 60));
        // Days are folded back into hours, so 90000 seconds plus 60 gives 25小时1分钟. Zero hours drop
        // the hour part, so 0 seconds gives 1分钟.
        hours += (days * 24);
        if (hours != 0)
            timeStr += hours + "小时";
        timeStr += minutes + "分钟";
        return timeStr;
    }

    public String getLengForStr() {
        double length = getLength();
        DecimalFormat df;
        // Lengths up to and including 1 km print as whole metres, so 0.35 gives 350m and 1.0 gives
        // 1000m. Longer lengths keep two decimals, so 2.5 gives 2.50km.
        if (length <= 1) {
            df = new DecimalFormat("#0m");
            length = length * 1000;
        } else {
            df = new DecimalFormat("#0.00km");
        }
        return df.format(length);
    }

    public String getTypeName() {
        // Codes follow the Type field comment; any other value, including 0, shows 其他.
        switch (getType()) {
        case 1:
            return "点";
        case 2:
            return "步行";
        case 3:
            return "单车";
        case 4:
            return "驾车";
        default:
            return "其他";
        }
    }

}
