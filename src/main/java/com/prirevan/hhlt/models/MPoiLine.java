/*
 * Describes one line drawn for a point of interest: its ids, a name, and path and bearing data
 * kept as undecoded strings.
 */
package com.prirevan.hhlt.models;

/**
 * Unlike most models here it does not implement Serializable, so writing one with
 * ObjectOutputStream throws NotSerializableException.
 */
public class MPoiLine {

    private int LineId;
    private int PoiId;
    private int UserId;
    private String Name;
    private String LatLngs;
    private String Bearings;
    private int IconSetting;

    public MPoiLine() {
    }

    public int getLineId() {
        return LineId;
    }

    public void setLineId(int lineId) {
        LineId = lineId;
    }

    public int getPoiId() {
        return PoiId;
    }

    public void setPoiId(int poiId) {
        PoiId = poiId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getName() {
        // A name that was never set reads as "", so display code gets text rather than null;
        // getLatLngs and getBearings have no such fallback.
        return Name == null ? "" : Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getLatLngs() {
        return LatLngs;
    }

    public void setLatLngs(String latLngs) {
        LatLngs = latLngs;
    }

    public String getBearings() {
        return Bearings;
    }

    public void setBearings(String bearings) {
        Bearings = bearings;
    }

    public int getIconSetting() {
        return IconSetting;
    }

    public void setIconSetting(int iconSetting) {
        IconSetting = iconSetting;
    }
}
