/*
 * Uploads an offline GPS track in the background and reports the outcome in a toast. onPreExecute
 * shows a progress dialog. doInBackground turns the first argument into JSON and posts it through
 * RestHelper. onPostExecute closes the dialog and shows the message that doInBackground left in
 * msg. The static setGsmCell fills a data model with cell-tower identifiers read from the
 * telephony service.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;

/**
 * 上传轨迹记录
 */
public class UploadTrackRecordTask extends AsyncTask<OfflineGPS, Void, Integer> {
	private Context mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Set on the background thread and read in onPostExecute; AsyncTask runs those two steps in
	 * that order. It stays null when the model is null.
	 */
	private String msg = null;

	public UploadTrackRecordTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is cancelable, but no cancel listener is attached, so dismissing it does not
		// stop the upload.
		mProgressDialog = ProgressDialog.show(mContext, "", "正在上传轨迹数据 …", true, true);
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(OfflineGPS... params) {
		int result = 0;
		OfflineGPS model = params[0];
		if (model == null){
			return result;
		}

		try {
			String json = JsonHelper.toJSON(model);
			RestHelper restHelper = new RestHelper(mContext);
			// The POST is retried on IOException. RestHelper gives back the joined body lines, or
			// an empty string if the status was not 200 or every attempt failed.
			String jsonResult = restHelper.getRestPostResult("OfflineService/SaveOfflineData", json.getBytes());
			if (jsonResult != null) {
				jsonResult = jsonResult.trim();
			} else {
				jsonResult = "";
			}
			// Success means the trimmed body equals "true", ignoring case; any other body,
			// including an empty one, counts as a failure.
			if ("true".equalsIgnoreCase(jsonResult)) {
				msg = mContext.getString(R.string.trackRecord_update_success_msg);
			} else {
				msg = "上传失败";
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = "上传失败,原因：" + e.getMessage();
			Log.i("UpMapActivity-->UploadDataThread", String.valueOf(e.getMessage()));
		}
		
		// result is 0 on every path, so the outcome reaches onPostExecute only through msg.
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mProgressDialog !=null){
			mProgressDialog.dismiss();
		}
		
		Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
	}
	
	public static void setGsmCell(Activity activity,OfflineGPSData model) {
		// 移动 中国移动 46000 46002 46007
		// 联通 中国联通 46001 46006
		// 电信 中国电信 46003
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getNetworkOperator();
		if (!UtilTools.isNullOrEmpty(operator)){
			try {
				// The operator string is split by position: the first three digits are taken as
				// MCC and the next two as MNC, so "12345" gives 123 and 45. A string shorter than
				// five characters throws, and the exception is caught, leaving MCC and MNC unset.
				String  mcc = operator.substring(0, 3);
				String  mnc = operator.substring(3, 5);
				model.setMCC(Integer.parseInt(mcc));
				model.setMNC(Integer.parseInt(mnc));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			GsmCellLocation gsmCellLocation = null;
			try {
				// On a phone whose cell location is not a GsmCellLocation the cast throws, and
				// gsmCellLocation stays null.
				gsmCellLocation = (GsmCellLocation) telManager.getCellLocation();
			} catch (Exception e) {
			}
			
			if (gsmCellLocation !=null){
				int lac = gsmCellLocation.getLac();
				int cellId = gsmCellLocation.getCid();
				// -1 means the value is unknown. If either value is -1, neither LAC nor CellId is
				// written, so the model never holds only one of the pair.
				if (lac == -1 || cellId == -1){
					return;
				}
				model.setLAC(lac);
				model.setCellId(cellId);
			}
		}
	}
}
