/*
 * Pairs one marker with one image record and an int action code, so all three travel together as a
 * single serializable object.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MPoiMarkerUploadImg implements Serializable {
    private static final long serialVersionUID = 1L;

    private MPoiMarker PoiMarker;
    private MPoiUploadImg PoiUploadImg;
    /**
     * Stored as a raw int; nothing here checks that it is one of the listed codes, so 4 is kept
     * unchanged.
     */
    private int AddOrUpdOrDelImg;//1：添加图片，2：更新图片；3：删除图片
    private int Type;
    public MPoiUploadImg getPoiUploadImg() {
        return PoiUploadImg;
    }
    public void setPoiUploadImg(MPoiUploadImg poiUploadImg) {
        PoiUploadImg = poiUploadImg;
    }
    public MPoiMarker getPoiMarker() {
        return PoiMarker;
    }
    public void setPoiMarker(MPoiMarker poiMarker) {
        PoiMarker = poiMarker;
    }
    public int getAddOrUpdOrDelImg() {
        return AddOrUpdOrDelImg;
    }
    public void setAddOrUpdOrDelImg(int addOrUpdOrDelImg) {
        AddOrUpdOrDelImg = addOrUpdOrDelImg;
    }
    public int getType() {
        return Type;
    }
    public void setType(int type) {
        Type = type;
    }

}
