/*
 * Shows one image full screen with zoom and pan, taking its URL from the "poiImgUrl" intent extra.
 * A bitmap already in the global image cache is shown at once; otherwise an AsyncTask downloads
 * and decodes it behind a progress dialog. Both paths give the zoom view the bitmap, a new zoom
 * state and a touch listener that shares that state, then reset the view to centred at zoom 1.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.GlobalPreferences;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PoiImgViewActivity extends Activity {

	private ImageZoomView mZoomView;
 	private ImageZoomState mZoomState;
	private Bitmap mBitmap;
	private ImageZoomListener mZoomListener;
	private LoadImageTask mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        	WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.poi_img_play_big);

		mZoomView = (ImageZoomView)findViewById(R.id.zoomView);
		
		String poiImgUrl = getIntent().getStringExtra("poiImgUrl");
		if (GlobalPreferences.IMAGE_CACHE_POOL != null && GlobalPreferences.IMAGE_CACHE_POOL.containsKey(poiImgUrl)) {
			mBitmap = GlobalPreferences.IMAGE_CACHE_POOL.get(poiImgUrl);
			mZoomView.setImage(mBitmap);
			mZoomState = new ImageZoomState();
			mZoomView.setZoomState(mZoomState);
			mZoomListener = new ImageZoomListener();
			mZoomListener.setZoomState(mZoomState);
			mZoomView.setOnTouchListener(mZoomListener);
			resetZoomState();
		} else {
	        mLoadTask = new LoadImageTask();
	        mLoadTask.execute(poiImgUrl);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a download that is still running and dismisses its dialog as the activity goes
		// away.
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
			if (mLoadTask.mProgressDialog != null) {
				mLoadTask.mProgressDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	private void resetZoomState() {
		// A pan of 0.5 on both axes centres the image; notifyObservers then pushes the new values
		// to the state's observers.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	/**
	 * 加载图片
	 */
	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ProgressDialog mProgressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and cancelable by the user.
			mProgressDialog = ProgressDialog.show(PoiImgViewActivity.this, "", "图片加载中 …", true, true);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mBitmap = bitmap;
			mZoomView.setImage(mBitmap);
			mZoomState = new ImageZoomState();
			mZoomView.setZoomState(mZoomState);
			mZoomListener = new ImageZoomListener();
			mZoomListener.setZoomState(mZoomState);
			mZoomView.setOnTouchListener(mZoomListener);
			resetZoomState();
		}
		@Override
		protected Bitmap doInBackground(String... uri) {
			// Any failure to connect, read or decode is printed and leaves image null, and that
			// null is what onPostExecute receives.
			Bitmap image = null;
			try {
				final URL url = new URL(uri[0]);
				final URLConnection conn = url.openConnection();
				conn.connect();
				final InputStream is = conn.getInputStream();
				image = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return image;
		}
	}
	
}
