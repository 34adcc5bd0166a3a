/*
 * Feeds a Gallery of point-of-interest images that seems to scroll without end, wrapping each
 * position onto the url and remark lists by modulo. getView shows a cached bitmap, or a default
 * background while it starts LoadImageTask for an uncached url that has not failed before. The
 * task downloads the bitmap, caches it under its url and posts to mHandler. The handler calls
 * notifyDataSetChanged, so getView runs again and reads the cache. A failed url is recorded under
 * the url plus "_error". The context must be a PoiImgPlayActivity, since each getView tells it
 * which indicator dot to show.
 */
package com.prirevan.hhlt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.models.MPoiUploadImg;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private List<String> imageUrls;
	private Context context;
	private List<MPoiUploadImg> poiImgList;
	/**
	 * Reference to this adapter, used by mHandler's anonymous class to request a redraw.
	 */
	private ImageAdapter self = null;
	private ProgressBar galleryPB;
	private ImageView imageView;
	private TextView textView;

	@Override
	public int getCount() {
		// A huge count lets the Gallery keep scrolling while positions wrap; with 3 urls, position
		// 7 maps to index 1. The url list must not be empty, because its size is the divisor.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position % imageUrls.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public List<MPoiUploadImg> getPoiImgList() {
		return poiImgList;
	}

	public void setPoiImgList(List<MPoiUploadImg> poiImgList) {
		this.poiImgList = poiImgList;
	}

	public ImageAdapter(List<MPoiUploadImg> poiImgList, List<String> imageUrls, Context context) {
		this.imageUrls = imageUrls;
		this.context = context;
		self = this;
		this.poiImgList = poiImgList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bitmap result = null;
		// A newly inflated and a recycled view alike look up the cache for this position's url and
		// may start a download; the redraw after LoadImageTask finishes reads the cache again. The
		// fields below point at this item's own views.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.poi_img_play_item, null);
			Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT);
			convertView.setLayoutParams(params);
		}

		galleryPB = (ProgressBar) convertView.findViewById(R.id.gallery_PB);
		imageView = (ImageView) convertView.findViewById(R.id.gallery_image);
		textView = (TextView) convertView.findViewById(R.id.gallery_text);

		String url = imageUrls.get(position % imageUrls.size());
		Bitmap temp = GlobalPreferences.IMAGE_CACHE_POOL.get(url);
		if (temp == null) {
			temp = GlobalPreferences.IMAGE_CACHE_POOL.get("background_non_load"); // 获取一个默认背景图

			// 检查不存在的url列表，如果存在则不再加载，否则启动线程下载图片
			if (!GlobalPreferences.IMAGE_CACHE_POOL.containsKey(url + "_error")) {
				LoadImageTask task = new LoadImageTask(convertView);
				task.execute(imageUrls.get(position % imageUrls.size()));
			}
		}
		convertView.setTag(temp);
		result = temp;
		imageView.setImageBitmap(result);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER); // 设置ImageView图片缩放类型，此处按比例缩放，缩小直到能完整显示图片
		// Remarks wrap by their own list's size, so each image gets its own remark only when both
		// lists have the same length; a null or literal "null" remark shows as empty text.
		String remark = poiImgList.get(position % poiImgList.size()).getRemark();
		if (remark == null || "null".equals(remark))
			remark = "";
		textView.setText(remark);

		((PoiImgPlayActivity) context).changePointView(position % imageUrls.size()); // 切换页面指示点

		return convertView;
	}

	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private View resultView;

		LoadImageTask(View resultView) {
			this.resultView = resultView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Toggle the views of the item this task loads for.
			resultView.findViewById(R.id.gallery_PB).setVisibility(View.VISIBLE);
			resultView.findViewById(R.id.gallery_image).setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			resultView.findViewById(R.id.gallery_PB).setVisibility(View.GONE);
			resultView.findViewById(R.id.gallery_image).setVisibility(View.VISIBLE);
			if (result == null) {
				Toast.makeText(context, "图片获取失败", Toast.LENGTH_SHORT).show();
			}
			resultView.setTag(result);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap result = null;
			try {
				URL url = new URL(params[0]);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();

				result = BitmapFactory.decodeStream(is);
				is.close();

				GlobalPreferences.IMAGE_CACHE_POOL.put(params[0], result); // 缓存图片
				// The redraw goes through mHandler, bound to the thread that created the adapter,
				// because notifyDataSetChanged must run on that thread and not this background
				// one.
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);

			} catch (Exception e) {
				e.printStackTrace();
				GlobalPreferences.IMAGE_CACHE_POOL.put(params[0] + "_error", null); // 如果url获取失败，则保存该url，防止滑动图片集时都去重新加载
			}
			return result;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					self.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
			}
		}
	};
}
