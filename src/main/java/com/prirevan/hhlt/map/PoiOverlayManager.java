/*
 * Manages what a map screen shows for points of interest: pin icons, rendered label bubbles, guide
 * polylines with start, end and bearing icons, and remark label views. Items go onto a shared
 * CustomOverlay, a GraphicsOverlay or the MapView as child views. Each one is also recorded in a
 * member list, so the clear methods remove exactly what this manager added and the point getters
 * report what is on screen. POI state and guide state sit in separate lists and are cleared
 * separately. All POIs can be loaded off the main thread from the local database, with a REST
 * fallback.
 */
package com.prirevan.hhlt.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PoiOverlayManager {

    private Context mContext;
    private MapView mMapView;
    private CustomOverlay mCustomOverlay;

    /**
     * Loaded once in the constructor; addPoiMarker uses the concern icon for POI type 1 and the
     * owned icon for every other type.
     */
    private Drawable mPoiOwnedMarker;
    private Drawable mPoiConcernMarker;

    private List<GeoPoint> mPoiPoints = new ArrayList<GeoPoint>(); // 显示POI

    private List<OverlayItem> mPoiMarkerItems = new ArrayList<OverlayItem>(); // POI图标
    private List<PoiOverlayItem> mPoiLabelItems = new ArrayList<PoiOverlayItem>();// 标注上泡泡

    private List<Graphic> mPoiGuideLines = new ArrayList<Graphic>(); // POI附带的导航线路
    private List<GeoPoint> mPoiGuidePoints = new ArrayList<GeoPoint>(); // 导航点
    private List<OverlayItem> mPoiGuideItems = new ArrayList<OverlayItem>(); // 导航起终点及角度图标
    private List<MarkerLabel> mPoiGuideLabels = new ArrayList<MarkerLabel>(); // 导航提示

    public PoiOverlayManager(MapView mapView, CustomOverlay customOverlay) {
        mMapView = mapView;
        mContext = mapView.getContext();
        mCustomOverlay = customOverlay;

        mPoiOwnedMarker = mContext.getResources().getDrawable(R.drawable.red_loc);
        mPoiConcernMarker = mContext.getResources().getDrawable(R.drawable.green_loc);
    }

    /**
     * Builds a new list, POI points first and guide points second, so callers can change it
     * freely; the two getters below return the live lists instead.
     */
    public List<GeoPoint> getAllPoints() {
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        points.addAll(mPoiPoints);
        points.addAll(mPoiGuidePoints);
        return points;
    }

    public List<GeoPoint> getPoiGuidePoints() {
        return mPoiGuidePoints;
    }

    public List<GeoPoint> getPoiPoints() {
        return mPoiPoints;
    }

    /**
     * 绘制导航线
     */
    public void addPoiLines(List<MPoiLine> poiLines, GraphicsOverlay graphicsLayer, View.OnClickListener labelOnClickListener) {
        // Null or empty input adds nothing; this method never refreshes the map, so the caller has
        // to.
        if (poiLines == null || poiLines.isEmpty()) {
            return;
        }

        Drawable beginMarker = mContext.getResources().getDrawable(R.drawable.icon_begin);
        Drawable endMarker = mContext.getResources().getDrawable(R.drawable.icon_end);

        for (MPoiLine poiLine : poiLines) {
            List<GeoPoint> points = CodeUtils.decodelinearCoordinates(poiLine.getLatLngs());
            // Lines that decode to fewer than two points are skipped entirely: no points, graphic
            // or icons are recorded for them.
            if (points.size() < 2) {
                continue;
            }

            // Guide points are kept so getAllPoints can include the line's extent.
            mPoiGuidePoints.addAll(points);
            // The returned Graphic is kept so clearPoiGuide can remove it by ID and resumeGraphics
            // can put it back.
            mPoiGuideLines.add(MapHelper.drawPolyline(graphicsLayer, points));

            // 绘制起点图标
            OverlayItem overlayItem = new OverlayItem(points.get(0), null, null);
            overlayItem.setMarker(beginMarker);
            mCustomOverlay.addItem(overlayItem);
            mPoiGuideItems.add(overlayItem);
            if (!UtilTools.isNullOrEmpty(poiLine.getName())) {
                MarkerLabel markerLabel = MapHelper.addMapRemarkMarker(mMapView, poiLine.getName(),
                        poiLine.getLineId(), points.get(0),
                        4, beginMarker.getIntrinsicHeight(), false);
                // The tag carries the MPoiLine so the shared click listener can tell which line's
                // label was tapped.
                markerLabel.getViews().setTag(poiLine);
                markerLabel.getViews().setOnClickListener(labelOnClickListener);
                mPoiGuideLabels.add(markerLabel);
            }
            // 绘制终点图标
            if (poiLine.getIconSetting() == 1) {
                overlayItem = new OverlayItem(points.get(points.size() - 1), null, null);
                overlayItem.setMarker(endMarker);
                mCustomOverlay.addItem(overlayItem);
                mPoiGuideItems.add(overlayItem);
            }
            // 绘制角度
            String[] angles = poiLine.getBearings().split("\\|");
            int n = angles.length - 1;
            if (poiLine.getIconSetting() == 0) {
                n = n + 1;
            }
            for (int i = 0; i < n; i++) {
                overlayItem = new OverlayItem(points.get(i), null, null);
                // A non-numeric bearing throws NumberFormatException out of this method, leaving
                // the icons added so far on the map.
                overlayItem.setMarker(ResourceUtils.getAngleMarker(mContext, Integer.parseInt(angles[i])));
                mCustomOverlay.setBoundCenter(overlayItem);
                mCustomOverlay.addItem(overlayItem);
                mPoiGuideItems.add(overlayItem);
            }
        }
    }

    private void addPoiMarker(MPoi poi, boolean isSelected) {
        // Category POIs group other POIs and get no marker of their own.
        if (poi.isCategory()) {
            return;
        }

        // 设置图标
        GeoPoint point = new GeoPoint((int) (poi.getPoiLat() * 1e6), (int) (poi.getPoiLng() * 1e6));
        mPoiPoints.add(point);

        OverlayItem overlayItem = new OverlayItem(point, null, null);
        // 类型1为关注的POI
        overlayItem.setMarker(poi.getPoiType() == 1 ? mPoiConcernMarker : mPoiOwnedMarker);
        mCustomOverlay.addItem(overlayItem);
        mPoiMarkerItems.add(overlayItem);

        // Each POI gets two items on the same overlay: the pin and a bubble whose drawable is
        // rendered from a layout. Both are tracked so clearPois removes both.
        PoiOverlayItem poiOverlayItem = new PoiOverlayItem(point, poi, isSelected);
        setPoiLabelMarker(poiOverlayItem);
        mPoiLabelItems.add(poiOverlayItem);
        mCustomOverlay.addItem(poiOverlayItem);
    }

    /**
     * 设置POI标注物
     */
    public void addPoiMarkers(final MPoi currentPoi, boolean showAllPois) {
        // The all-POIs path loads in the background and refreshes the map when done. The
        // single-POI path adds items synchronously and leaves the refresh to the caller.
        if (showAllPois) {
            AsyncTask<Void, Void, List<MPoi>> task = new AsyncTask<Void, Void, List<MPoi>>() {
                @Override
                protected List<MPoi> doInBackground(Void... params) {
                    // The local database is read first; the server is asked only when it returns
                    // null or an empty list.
                    List<MPoi> resultPois = DBHelper.getInstance(mContext).getPois(-1, false);

                    if (resultPois == null || resultPois.isEmpty()) {
                        RestHelper restHelper = new RestHelper(mContext);
                        // The request is scoped to the logged-in user's id. A successful parse is
                        // written to the database, so later calls are served locally.
                        String result = restHelper.getRestGetResult("PoiService/GetMyPoi/" + UserHelper.getLoginedUserId(mContext));

                        try {
                            if (!UtilTools.isNullOrEmpty(result)) {
                                resultPois = JsonHelper.parseList(result, MPoi.class);
                                DBHelper.getInstance(mContext).addPois(resultPois);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return resultPois;
                }

                @Override
                protected void onPostExecute(List<MPoi> pois) {
                    super.onPostExecute(pois);
                    // This runs on the main thread, so overlay items are created and added there
                    // rather than in doInBackground.
                    if (pois != null && !pois.isEmpty()) {
                        for (MPoi poi : pois) {
                            // Selection is matched by POI id, so the caller's object need not be
                            // the same instance as the loaded one.
                            boolean isSelected = (currentPoi != null && currentPoi.getPoiId() == poi.getPoiId());
                            addPoiMarker(poi, isSelected);
                        }
                        try {
                            // Any exception from refresh is logged and swallowed.
                            mMapView.refresh();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "全部地址点无数据", Toast.LENGTH_SHORT).show();
                        if (mMapView != null) {
                            mMapView.refresh();
                        }
                    }
                }
            };
            task.execute();
        } else {
            if (currentPoi != null) {
                // A category's children are all added unselected; a single POI is added selected.
                if (currentPoi.isCategory()) {
                    List<MPoi> pois = currentPoi.getPoiList();
                    if (pois != null && !pois.isEmpty()) {
                        for (MPoi arrayPoi : pois) {
                            addPoiMarker(arrayPoi, false);
                        }
                    }
                } else {
                    addPoiMarker(currentPoi, true);
                }
            }
        }
    }

    public void addPoiRemarks(List<MPoiMarker> remarkMarkers, View.OnClickListener onClickListener) {
        if (remarkMarkers == null || remarkMarkers.isEmpty()) {
            return;
        }

        for (MPoiMarker remark : remarkMarkers) {
            GeoPoint remarkPoint = new GeoPoint((int) (remark.getLatitude() * 1e6), (int) (remark.getLongitude() * 1e6));
            // Remark points go into the guide lists, so clearPoiGuide removes them and
            // getAllPoints counts them.
            mPoiGuidePoints.add(remarkPoint);
            MarkerLabel markerLabel = MapHelper.addMapRemarkMarker(mMapView, remark.getDescription(), remark.getMarkerId(),
                    remarkPoint, remark.getStyle(), 0, remark.hasUploadImg());
            // The tag carries the MPoiMarker for the click listener.
            markerLabel.getViews().setTag(remark);
            markerLabel.getViews().setOnClickListener(onClickListener);
            mPoiGuideLabels.add(markerLabel);
        }
    }

    /**
     * Removes guide icons from the overlay, line graphics from the given layer by ID and label
     * views from the MapView. It then empties all four guide lists so a later add starts fresh.
     * POI markers are untouched.
     */
    public void clearPoiGuide(GraphicsOverlay graphicsLayer, boolean refresh) {
        for (OverlayItem overlayItem : mPoiGuideItems) {
            mCustomOverlay.removeItem(overlayItem);
        }
        for (Graphic graphic : mPoiGuideLines) {
            graphicsLayer.removeGraphic(graphic.getID());
        }
        for (MarkerLabel marker : mPoiGuideLabels) {
            if (mMapView != null) {
                mMapView.removeView(marker.getViews());
            }
        }

        mPoiGuideItems.clear();
        mPoiGuideLabels.clear();
        mPoiGuideLines.clear();
        mPoiGuidePoints.clear();

        if (refresh && mMapView != null) {
            mMapView.refresh();
        }
    }

    /**
     * Removes both the pin and the bubble item of each POI and empties the POI lists; guide items
     * are untouched.
     */
    public void clearPois(boolean refresh) {
        for (OverlayItem overlayItem : mPoiMarkerItems) {
            mCustomOverlay.removeItem(overlayItem);
        }
        for (PoiOverlayItem overlayItem : mPoiLabelItems) {
            mCustomOverlay.removeItem(overlayItem);
        }

        mPoiPoints.clear();
        mPoiLabelItems.clear();
        mPoiMarkerItems.clear();

        if (refresh && mMapView != null) {
            mMapView.refresh();
        }
    }

    /**
     * Re-sets each stored line graphic on the layer, for example after the layer was cleared. It
     * refreshes only when there is something to restore.
     */
    public void resumeGraphics(GraphicsOverlay graphicsLayer) {
        if (!mPoiGuideLines.isEmpty()) {
            for (Graphic graphic : mPoiGuideLines) {
                graphicsLayer.setData(graphic);
            }
            mMapView.refresh();
        }
    }

    /**
     * Inflates a new label view on every call and rasterises it into the item's marker. A
     * selection change therefore needs this call and then updateItem to become visible.
     */
    private void setPoiLabelMarker(PoiOverlayItem item) {
        MPoi poi = item.getPoi();
        View markerView = LayoutInflater.from(mContext).inflate(R.layout.map_marker_label, null);
        if (item.isSelected()) {
            markerView.findViewById(R.id.layoutLabel).setBackgroundResource(R.drawable.pop_select);
        }

        // 设置标题和头像
        TextView txtLabelTitle = (TextView) markerView.findViewById(R.id.txtLabelTitle);
        txtLabelTitle.setText(poi.getPoiName());

        String userAvatar = null;
        boolean isCustomAvatar = false;
        // 类型0为自己的POI，使用当前用户头像
        if (poi.getPoiType() == 0) {
            MUser user = UserHelper.getUserInfo(mContext);
            userAvatar = user.getUserAvatar();
            isCustomAvatar = user.getIsCustomAvatar();
        } else {
            userAvatar = poi.getUserAvatar();
            isCustomAvatar = poi.getIsCustomAvatar();
        }
        ImageView imgLableIcon = (ImageView) markerView.findViewById(R.id.imgLableIcon);
        ImageUtil.setUserAvatar(imgLableIcon, userAvatar, isCustomAvatar);

        item.setMarker(MapHelper.getDrawableFromView(markerView));
    }

    /**
     * Selects the bubble whose POI id matches and deselects the others, re-rendering only items
     * whose state changes. It returns null when no id matches.
     */
    public PoiOverlayItem updatePoiMarkerSelected(int poiId) {
        PoiOverlayItem selectedItem = null;
        for (PoiOverlayItem item : mPoiLabelItems) {
            if (item.getPoi().getPoiId() == poiId) {
                // If the match is already selected, it returns at once, with no refresh and
                // without visiting the remaining items.
                if (item.isSelected()) {
                    return item;
                } else {
                    item.setSelected(true);
                    selectedItem = item;

                    setPoiLabelMarker(item);
                    mCustomOverlay.updateItem(item);
                }
            } else {
                if (item.isSelected()) {
                    item.setSelected(false);
                    setPoiLabelMarker(item);
                    mCustomOverlay.updateItem(item);
                }
            }
        }
        if (mMapView != null) {
            mMapView.refresh();
        }

        return selectedItem;
    }

    /**
     * Holds the POI and its selection flag. Title and snippet come from the POI's name and
     * description. setSelected only changes the flag; redrawing is left to the caller.
     */
    public static class PoiOverlayItem extends OverlayItem {
        private MPoi mPoi;
        private boolean mSelected;

        public PoiOverlayItem(GeoPoint geoPoint, MPoi poi, boolean selected) {
            super(geoPoint, poi.getPoiName(), poi.getPoiDescription());

            mPoi = poi;
            mSelected = selected;
        }

        public MPoi getPoi() {
            return mPoi;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }
    }
}
