/*
 * Describes one marker tied to a point of interest and a line, with a description, boxed
 * coordinates, style, type and an image flag; hasUploadImg is the only derived value.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MPoiMarker implements Serializable {
    /**
     * Fixed stream id, so serialized markers stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -2131552564914920139L;
    private int MarkerId;
    private int PoiId;
    private int LineId;
    private String Description;
    /**
     * Boxed Double, so an unset coordinate is null, and unboxing it into a double throws
     * NullPointerException; Longitude behaves the same.
     */
    private Double Latitude;
    private Double Longitude;
    private int Style;
    private int IsImg;//0：没有图片,1或其他：有图片；
    private int Type;

    public int getMarkerId() {
        return MarkerId;
    }

    public void setMarkerId(int markerId) {
        MarkerId = markerId;
    }

    public int getPoiId() {
        return PoiId;
    }

    public void setPoiId(int poiId) {
        PoiId = poiId;
    }

    public int getLineId() {
        return LineId;
    }

    public void setLineId(int lineId) {
        LineId = lineId;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        Latitude = latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        Longitude = longitude;
    }

    public int getStyle() {
        return Style;
    }

    public void setStyle(int style) {
        Style = style;
    }

    public int getIsImg() {
        return IsImg;
    }

    public void setIsImg(int isImg) {
        IsImg = isImg;
    }

    public boolean hasUploadImg() {
        // True for positive values only: IsImg 1 or 7 gives true, 0 gives false, and a negative
        // value also gives false.
        return IsImg > 0;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

}
