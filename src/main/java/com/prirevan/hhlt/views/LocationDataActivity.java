/*
 * Fills the location screen from the MDevice passed as the serializable extra "Device". The device
 * name is always shown, and the time, coordinates, speed and address come from its MGpsInfo. When
 * the device has no GPS info, only the address field is set, to the no-location message, and the
 * other fields keep their layout values.
 */
package com.prirevan.hhlt.views;

import android.os.Bundle;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MGpsInfo;

/**
 * 定位器的位置数据：显示意图参数 "Device" 中定位器的最后位置（时间、经纬度、速度和地址）。
 * 由 TerminalActivity.showLocationData 打开。
 */
public class LocationDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.location_data, "位置数据", R.drawable.terminal_toptitle);

		MDevice device = (MDevice) getIntent().getSerializableExtra("Device");

		((TextView) findViewById(R.id.txtTerminalName)).setText(device.getNickName());

		MGpsInfo gpsInfo = device.getGpsInfo();
		TextView txtAddress = (TextView) findViewById(R.id.lastaddr);
		if (gpsInfo == null) {
			// 尚未上传过位置
			txtAddress.setText(R.string.nolatlng);
			return;
		}
		((TextView) findViewById(R.id.lasttime)).setText(gpsInfo.getLastTime());
		((TextView) findViewById(R.id.txt_lat)).setText(String.valueOf(gpsInfo.getLat()));
		((TextView) findViewById(R.id.txt_lng)).setText(String.valueOf(gpsInfo.getLng()));
		((TextView) findViewById(R.id.terminal_info_speed_val)).setText(gpsInfo.getSpeed() + " km/h");
		txtAddress.setText(gpsInfo.getAddress());
	}
}
