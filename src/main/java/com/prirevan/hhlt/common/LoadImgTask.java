/*
 * Fetches uploaded photos for one relevance id and image type off the UI thread while a progress
 * dialog is shown. It then opens PoiImgPlayActivity with the photos or shows a toast.
 * doInBackground stores the fetched list and an error message in fields and returns an outcome
 * code. onPostExecute dismisses the dialog and acts on that code.
 */
package com.prirevan.hhlt.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.views.PoiImgPlayActivity;

import java.io.Serializable;
import java.util.List;

public class LoadImgTask extends AsyncTask<Void, Void, Integer> {

	private int creatorId;
	
	private int relevanceId;
	
	private MPoiUploadImg.MarkerOrUploadImgType imgType;
	
	private String title;
	
	private String error;
	
	private List<MPoiUploadImg> poiUploadImgList;
	
	private ProgressDialog mProgressDialog;
	
	private Context mContext;
	
	public LoadImgTask(Context context,MPoiUploadImg.MarkerOrUploadImgType imgType,int creatorId,int relevanceId,String title){
		this.mContext=context;
		this.imgType=imgType;
		this.creatorId=creatorId;
		this.relevanceId=relevanceId;
		this.title=title;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// -1 means an exception (message kept in error), 0 means no pictures, 1 opens the
		// player; onPostExecute switches on these codes.
		int result;
		try {
			// A relevanceId of -1 skips the request and yields code 0, the same result as an empty
			// or null list.
			if (relevanceId != -1) {
				poiUploadImgList = RemoteDataHelper.getPoiPhotos(mContext,
						relevanceId, imgType.getId());
				if (poiUploadImgList != null
						&& poiUploadImgList.isEmpty() == false) {
					result = 1;
				} else
					result = 0;

			} else
				result = 0;

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown by the remote call becomes code -1, and its message is kept for
			// the toast.
			result = -1;
			error=e.getMessage();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// The dialog is dismissed before any outcome is handled, whichever code came back.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		switch (result) {
		case -1:
			Toast.makeText(mContext, "加载异常，原因：" + error, Toast.LENGTH_SHORT)
					.show();
			break;
		case 0:
			Toast.makeText(mContext, "无地址点图片", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Intent intent = new Intent(mContext, PoiImgPlayActivity.class);
			intent.putExtra("PoiImgPlayActivity_creatorId", creatorId);
			// The cast requires the list object returned by getPoiPhotos to implement
			// Serializable.
			intent.putExtra("PoiImgPlayActivity_poiUploadImgList",
					(Serializable) poiUploadImgList);
			intent.putExtra("PoiImgPlayActivity_title", title);
			intent.putExtra("PoiImgPlayActivity_imgType", imgType);
			mContext.startActivity(intent);
			break;

		default:
			break;
		}

	}
	
	@Override
	protected void onPreExecute() {
		// The last two arguments make the spinner indeterminate and let the user dismiss it with
		// back. Dismissing it does not cancel the task, because no cancel listener is set.
		mProgressDialog = ProgressDialog.show(mContext, "", "正在加载地址点图片数据 …",
				true, true);
		super.onPreExecute();
	}

}
