/*
 * Map item overlay that sends every tap on a marker to the subclass's onItemClick with the tapped
 * item.
 */
package com.prirevan.hhlt.map;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;

public abstract class CustomOverlay extends ItemizedOverlay<OverlayItem> {
	public CustomOverlay(Drawable marker, MapView mapView) {
		super(marker, mapView);
	}

	public CustomOverlay(MapView mapView) {
		super(null, mapView);
	}

	/**
	 * 处理item点击事件
	 */
	protected abstract void onItemClick(OverlayItem item);

	@Override
	protected boolean onTap(int i) {
		OverlayItem item = super.getItem(i);
		onItemClick(item);
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	public void setBoundCenter(OverlayItem marker) {
		boundCenter(marker);
	}

	public void setBoundCenterBottom(OverlayItem marker) {
		boundCenterBottom(marker);
	}

}
