/*
 * Bundles the lines and markers for one PoiId together with a long verification value; it only
 * stores references and does not match markers to lines.
 */
package com.prirevan.hhlt.models;

import java.util.List;

public class MPoiLineMarkerList {

    private int PoiId;
    private long MarkerVcode;                //  历史数据的验证码。
    private List<MPoiLine> PoiLines;       //  路线。
    private List<MPoiMarker> LineMarkers;  //  标记点。

    public MPoiLineMarkerList() {
    }

    /**
     * Returns the stored list itself, which is null until setPoiLines is called; the same holds
     * for getLineMarkers.
     */
    public List<MPoiLine> getPoiLines() {
        return PoiLines;
    }

    public void setPoiLines(List<MPoiLine> poiLines) {
        PoiLines = poiLines;
    }

    public List<MPoiMarker> getLineMarkers() {
        return LineMarkers;
    }

    public void setLineMarkers(List<MPoiMarker> lineMarkers) {
        LineMarkers = lineMarkers;
    }

    public int getPoiId() {
        return PoiId;
    }

    public void setPoiId(int poiId) {
        PoiId = poiId;
    }

    public long getMarkerVcode() {
        return MarkerVcode;
    }

    public void setMarkerVcode(long markerVcode) {
        MarkerVcode = markerVcode;
    }
}
