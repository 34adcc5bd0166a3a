/*
 * Draws a single fence on the map: its shape goes into a graphics overlay, and when the id is
 * positive a name label goes into the shared item overlay. The graphics, label items and the
 * points used for fitting the view are kept so that clear can remove them and resumeGraphics can
 * put the shapes back. Shape type 2 is a circle, and type 1 with four points is a rectangle. Any
 * other type 0 or 1 is drawn as a polygon.
 */
package com.prirevan.hhlt.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.models.MEnclosure;

import java.util.ArrayList;
import java.util.List;

public class EnclosureOverlayManager {
	private Context mContext;
	private MapView mMapView;
	private GraphicsOverlay mGraphicsOverlay;
	private CustomOverlay mCustomOverlay;

	private List<Graphic> mGraphics = new ArrayList<Graphic>();// 图形
	private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();// 围栏点以及标签点
	private List<OverlayItem> mLabelOverlayItems = new ArrayList<OverlayItem>();

	public EnclosureOverlayManager(MapView mapView,
			GraphicsOverlay graphicsOverlay, CustomOverlay customOverlay) {
		mMapView = mapView;
		mContext = mapView.getContext();
		mCustomOverlay = customOverlay;
		mGraphicsOverlay = graphicsOverlay;
	}

	/**
	 * 获得点的数据
	 */
	public List<GeoPoint> getPoints() {
		return mPoints;
	}

	/**
	 * 添加围栏覆盖物
	 * 
	 * @param enclosure
	 * @param centerOrFitinView
	 *            ，设置中心点或者适应屏显
	 * @param flagAllEnclosures
	 *            ，是否全围栏
	 */
	public void addEnclosure(MEnclosure enclosure, boolean centerOrFitinView,
			boolean flagAllEnclosures) {
		List<MEnclosure> mEnclosures = new ArrayList<MEnclosure>();
		List<GeoPoint> coordinatePoints = null;
		GeoPoint geoPoint = null;

		// When flagAllEnclosures is true, or the enclosure is null, nothing is drawn or tracked.
		if (!flagAllEnclosures && enclosure != null) {
			coordinatePoints = CodeUtils.decodelinearCoordinates(enclosure
					.getCoordinates());

			mEnclosures.add(enclosure);

			// 绘制围栏图形
			drawEnclosureShapes(mEnclosures);

			// 添加标签
			if (enclosure.getEnclosureId() > 0) {
				// A circle contributes only its centre to mPoints and places its label there.
				// Other shapes contribute every vertex, with the label at the point
				// MapHelper.getCenterPoint computes from them.
				if (enclosure.getShapeType() == 2) {
					// 圆形
					geoPoint = coordinatePoints.get(0);

					mPoints.add(geoPoint);
				} else {
					geoPoint = MapHelper.getCenterPoint(
							mMapView.getController(), coordinatePoints);

					mPoints.addAll(coordinatePoints);
				}

				View view = LayoutInflater.from(mContext).inflate(
						R.layout.map_marker_label, null);
				View layoutLabel = view.findViewById(R.id.layoutLabel);
				layoutLabel.setBackgroundResource(R.drawable.pop_select);

				TextView txtLabelTitle = (TextView) view
						.findViewById(R.id.txtLabelTitle);
				txtLabelTitle.setText(enclosure.getEnclosureName());

				// 创建覆盖物项并添加
				OverlayItem overlayItem = new OverlayItem(geoPoint, null, null);

				Drawable drawable = MapHelper.getDrawableFromView(view);

				overlayItem.setMarker(drawable);

				mLabelOverlayItems.add(overlayItem);

				mCustomOverlay.addItem(overlayItem);

			}

			// A circle simply moves the centre into view; the other shapes fit their vertices into
			// the viewport.
			if (centerOrFitinView) {
				int shapeType = enclosure.getShapeType();

				// 设置地图中心或屏显
				if (shapeType == 2) {
					// 直接设置到标签中心点即圆心
					geoPoint = coordinatePoints.get(0);

					mMapView.getController().setCenter(geoPoint);
				} else {
					MapHelper.setViewportDelayed(mMapView.getController(),
							coordinatePoints);
				}

			}
		}
	}

	/**
	 * 清除围栏覆盖物
	 * 
	 * @param isRefresh
	 *            ，是否刷新
	 */
	public void clear(boolean isRefresh) {
		
		for (Graphic graphicItem : mGraphics) {
			mGraphicsOverlay.removeGraphic(graphicItem.getID());
		}

		for (OverlayItem oi : mLabelOverlayItems) {
			mCustomOverlay.removeItem(oi);
		}

		mPoints.clear();
		mGraphics.clear();
		mLabelOverlayItems.clear();

		if (isRefresh) {
			mMapView.refresh();
		}
	}

	/**
	 * 绘制围栏图形
	 */
	private void drawEnclosureShapes(List<MEnclosure> enclosures) {
		for (MEnclosure item : enclosures) {
			// 转换并配置数据
			List<GeoPoint> points = CodeUtils.decodelinearCoordinates(item
					.getCoordinates());

			switch (item.getShapeType()) {
			// For a circle, the first point is the center and the second point's latitude carries
			// the radius: a latitudeE6 of 300000 gives 300 (metres in thousandths, so an int holds any radius).
			case 2:
				GeoPoint centerPoint = points.get(0);

				// 第二个点的纬度存放半径
				double dg = points.get(1).getLatitudeE6() / 1E3;
				// The quotient is rounded before the int cast, so 300.6 becomes 301.
				int radius = (int) Math.round(dg);

				// 画圆
				Graphic circle = MapHelper.drawCircle(mGraphicsOverlay,
						centerPoint, radius);
				mGraphics.add(circle);

				break;
			case 1:
			case 0:
				// Points 0 and 2 are taken as opposite corners of the four-point rectangle.
				if (item.getShapeType() == 1
						&& points.size() == 4) {
					// 画矩形
					Graphic rectangle = MapHelper.drawRectangle(
							mGraphicsOverlay, points.get(0), points.get(2));

					mGraphics.add(rectangle);
				} else {
					// 画多边形
					Graphic polygon = MapHelper.drawPolygon(mGraphicsOverlay,
							points);
					mGraphics.add(polygon);
				}

				break;
			}
		}
	}

	/**
	 * 恢复围栏图形
	 */
	public void resumeGraphics() {
		// Each stored graphic is handed back to the graphics overlay. When none are stored, the
		// map is not refreshed.
		if (!mGraphics.isEmpty()) {
			for (Graphic graphicItem : mGraphics) {
				mGraphicsOverlay.setData(graphicItem);
			}

			mMapView.refresh();
		}
	}
}
