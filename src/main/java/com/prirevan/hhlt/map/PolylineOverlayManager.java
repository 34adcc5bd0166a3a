/*
 * Draws trace polylines with optional direction, start and end icons, plus single points and
 * remark labels. It records every Graphic, overlay item, label view and coordinate it creates, so
 * clear can remove them and getPoints can report the covered area. The graphics layer and custom
 * overlay are fixed at construction. The getters return the live lists.
 */
package com.prirevan.hhlt.map;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.models.MPoiMarker;

import java.util.ArrayList;
import java.util.List;

public class PolylineOverlayManager {
    private Context mContext;
    private MapView mMapView;
    private GraphicsOverlay mGraphicsOverlay;
    private CustomOverlay mCustomOverlay;

    private List<MarkerLabel> mMarkerLabels = new ArrayList<MarkerLabel>();
    private List<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
    private List<GeoPoint> mPoints = new ArrayList<GeoPoint>(); // 轨迹及备注点
    private List<Graphic> mGraphics = new ArrayList<Graphic>(); // 绘制的轨迹线和点

    public PolylineOverlayManager(MapView mapView, GraphicsOverlay graphicsLayer, CustomOverlay customLayer) {
        mMapView = mapView;
        mContext = mapView.getContext();
        mGraphicsOverlay = graphicsLayer;
        mCustomOverlay = customLayer;
    }

    public List<MarkerLabel> getMarkerLabels() {
        return mMarkerLabels;
    }

    public List<Graphic> getGraphics() {
        return mGraphics;
    }

    public List<OverlayItem> getOverlayItems() {
        return mOverlayItems;
    }

    public List<GeoPoint> getPoints() {
        return mPoints;
    }

    public void addPoint(GeoPoint geoPoint) {
        // A null point is ignored; otherwise the point is both recorded and drawn as a graphic.
        if (geoPoint != null) {
            mPoints.add(geoPoint);
            mGraphics.add(MapHelper.drawPoint(mGraphicsOverlay, geoPoint));
        }
    }

    public boolean addPolyline(List<GeoPoint> tracePoints, boolean showAngle, boolean showStart, boolean showEnd) {
        // Fewer than two points draws nothing and returns false; addPolylineWithRemarks relies on
        // this to skip its remarks.
        if (tracePoints.size() < 2) {
            return false;
        }

        mPoints.addAll(tracePoints);
        mGraphics.add(MapHelper.drawPolyline(mGraphicsOverlay, tracePoints));

        if (showAngle) {
            // Angles are computed from the map's current projection for the given points.
            List<Integer> angles = MapHelper.getAngles(mMapView.getProjection(), tracePoints);
            List<OverlayItem> angleItems = new ArrayList<OverlayItem>();
            // 每5个点绘制一个方向图标
            for (int i = 4; i < angles.size(); i = i + 5) {
                OverlayItem overlayItem = new OverlayItem(tracePoints.get(i), null, null);
                overlayItem.setMarker(ResourceUtils.getAngleMarker(mContext, angles.get(i)));
                mCustomOverlay.setBoundCenter(overlayItem);
                angleItems.add(overlayItem);
            }
            mCustomOverlay.addItem(angleItems);
            mOverlayItems.addAll(angleItems);
        }

        if (showStart) {
            OverlayItem overlayItem = new OverlayItem(tracePoints.get(0), null, null);
            overlayItem.setMarker(mContext.getResources().getDrawable(R.drawable.icon_begin));
            mCustomOverlay.addItem(overlayItem);
            mOverlayItems.add(overlayItem);
        }
        if (showEnd) {
            OverlayItem overlayItem = new OverlayItem(tracePoints.get(tracePoints.size() - 1), null, null);
            overlayItem.setMarker(mContext.getResources().getDrawable(R.drawable.icon_end));
            mCustomOverlay.addItem(overlayItem);
            mOverlayItems.add(overlayItem);
        }

        return true;
    }

    public boolean addPolylineWithRemarks(List<GeoPoint> tracePoints, boolean showAngle, List<MPoiMarker> remarkMarkers,
            View.OnClickListener remarkOnClickListener) {
        // Start and end icons are always shown here; remarks are added only if the polyline was
        // drawn.
        if (!addPolyline(tracePoints, showAngle, true, true)) {
            return false;
        }

        if (remarkMarkers != null && remarkMarkers.size() > 0) {
            for (MPoiMarker remark : remarkMarkers) {
                GeoPoint remarkPoint = new GeoPoint((int) (remark.getLatitude() * 1e6), (int) (remark.getLongitude() * 1e6));
                // Remark points join mPoints so getPoints covers them too.
                mPoints.add(remarkPoint);
                MarkerLabel markerLabel = MapHelper.addMapRemarkMarker(mMapView, remark.getDescription(),
                        remark.getMarkerId(), remarkPoint, remark.getStyle(), 0, remark.hasUploadImg());
                // Without a listener the label is still shown and tracked, but it carries no tag.
                if (remarkOnClickListener != null) {
                    markerLabel.getViews().setTag(remark);
                    markerLabel.getViews().setOnClickListener(remarkOnClickListener);
                }
                mMarkerLabels.add(markerLabel);
            }
        }

        return true;
    }

    /**
     * Removes everything first, refreshes if asked, then empties the lists so the next add starts
     * fresh.
     */
    public void clear(boolean refresh) {
        for (OverlayItem overlayItem : mOverlayItems) {
            mCustomOverlay.removeItem(overlayItem);
        }
        for (Graphic graphic : mGraphics) {
            mGraphicsOverlay.removeGraphic(graphic.getID());
        }
        for (MarkerLabel markerLabel : mMarkerLabels) {
            mMapView.removeView(markerLabel.getViews());
        }

        if (refresh) {
            mMapView.refresh();
        }

        mMarkerLabels.clear();
        mOverlayItems.clear();
        mPoints.clear();
        mGraphics.clear();
    }

    /**
     * Puts every stored graphic, both lines and single points, back on the layer, refreshing only
     * when there is at least one.
     */
    public void resumeGraphics() {
        if (!mGraphics.isEmpty()) {
            for (Graphic graphic : mGraphics) {
                mGraphicsOverlay.setData(graphic);
            }
            mMapView.refresh();
        }
    }
}
