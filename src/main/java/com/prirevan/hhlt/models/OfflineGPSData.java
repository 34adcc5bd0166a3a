/*
 * Serializable, cloneable record of one offline location sample. It holds the parent record id,
 * whether the sample came from GPS or a cell, coordinates, altitude, direction, speed, time text
 * and terminal. It also holds the cell identifiers MCC, MNC, LAC and CellId. clone gives a
 * field-by-field copy.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 离线 GPS 点（本地 OfflineGpsData 表，OfflineGPS.GpsData 的元素）
 */

public class OfflineGPSData implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private long Id;
    public void setId(long value) {
        Id = value;
    }

    /**
     * Links each point to its parent OfflineGPS row; Id has only a setter, so PId is the only id
     * that can be read back from this object.
     */
    private long PId;    // 所属 OfflineGPS 的 Id
    public long getPId() {
        return PId;
    }
    public void setPId(long value) {
        PId = value;
    }

    private int InfoType;    // 0:GPS 1:基站
    public int getInfoType() {
        return InfoType;
    }
    public void setInfoType(int value) {
        InfoType = value;
    }

    private double Latitude;
    public double getLatitude() {
        return Latitude;
    }
    public void setLatitude(double value) {
        Latitude = value;
    }

    private double Longitude;
    public double getLongitude() {
        return Longitude;
    }
    public void setLongitude(double value) {
        Longitude = value;
    }

    private double High;    // 高度
    public double getHigh() {
        return High;
    }
    public void setHigh(double value) {
        High = value;
    }

    private int Direct;    // 方向
    public int getDirect() {
        return Direct;
    }
    public void setDirect(int value) {
        Direct = value;
    }

    private double Speed;    // 速度
    public double getSpeed() {
        return Speed;
    }
    public void setSpeed(double value) {
        Speed = value;
    }

    private String GpsTime;    // yyyy-MM-dd HH:mm:ss
    public String getGpsTime() {
        return GpsTime;
    }
    public void setGpsTime(String value) {
        GpsTime = value;
    }

    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }
    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private int MCC;
    public int getMCC() {
        return MCC;
    }
    public void setMCC(int value) {
        MCC = value;
    }

    private int MNC;
    public int getMNC() {
        return MNC;
    }
    public void setMNC(int value) {
        MNC = value;
    }

    private int LAC;
    public int getLAC() {
        return LAC;
    }
    public void setLAC(int value) {
        LAC = value;
    }

    private int CellId;
    public int getCellId() {
        return CellId;
    }
    public void setCellId(int value) {
        CellId = value;
    }

    @Override
    public OfflineGPSData clone() {
        OfflineGPSData data = null;
        try {
            // Object.clone copies every field; all fields are primitives or immutable Strings, so
            // the copy shares nothing mutable with the source.
            data = (OfflineGPSData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return data;
    }

}
