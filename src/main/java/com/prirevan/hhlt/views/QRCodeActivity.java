/*
 * Runs a camera preview scanner and dispatches the decoded text. The lifecycle and the surface
 * callbacks cooperate through mHasSurface: onResume opens the camera at once if a surface exists,
 * otherwise it waits for surfaceCreated, and onPause always closes the camera. Each preview frame
 * goes to decode, and the first non-null result closes the camera before calling openScanResult.
 * That method either shows the raw text or resolves a short URL over HTTP in an AsyncTask and
 * opens a map screen for it. openScanResult and decode are static and use no activity state.
 */
package com.prirevan.hhlt.views;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.rest.HostServer;

import org.json.JSONException;

/**
 * 扫描二维码（屏幕高度不超过 1000 像素时由主界面打开；更高的屏幕用 CaptureActivity）。
 * 打开相机并在 preview_view 上预览，逐帧识别；识别出的第一个二维码由 openScanResult 打开（本应用的短网址在地图上打开，
 * 其它文本以 "lastResult" 交给 QRCodeResultActivity）。没有二维码的帧不打开任何东西，继续扫描。界面暂停时关闭相机。
 */
public class QRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Non-null only between a successful openCamera and the next closeCamera.
	 */
	private Camera mCamera;
	/**
	 * The preview size read back from the camera, which onPreviewFrame uses to interpret each
	 * frame.
	 */
	private Camera.Size mPreviewSize;
	/**
	 * True from surfaceCreated until surfaceDestroyed. It lets onResume reuse a surface that still
	 * exists, because surfaceCreated will not fire again for it.
	 */
	private boolean mHasSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.qrcode, "扫描二维码", R.drawable.qrcode_toptitle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (mHasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
			// The push-buffers type is what older platform versions require for a camera preview
			// surface.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// When a surface exists, the callback stays registered so that surfaceDestroyed can still
		// clear mHasSurface.
		if (!mHasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Prevents a second camera open while a surface is already recorded.
		if (!mHasSurface) {
			mHasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * 打开相机：预览尺寸取相机支持的、与屏幕像素数最接近的一种，预览显示在 holder 上，每帧交给 onPreviewFrame。
	 */
	private void openCamera(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				Display display = getWindowManager().getDefaultDisplay();
				// Sizes are compared by total pixel count only, ignoring orientation and aspect
				// ratio. Example: a 480x800 screen (384000 pixels) picks 640x480 (307200) over
				// 1280x720 (921600).
				int screen = display.getWidth() * display.getHeight();
				Camera.Size best = sizes.get(0);
				for (Camera.Size size : sizes) {
					if (Math.abs(size.width * size.height - screen) < Math.abs(best.width * best.height - screen)) {
						best = size;
					}
				}
				parameters.setPreviewSize(best.width, best.height);
			}
			// In NV21 the first width*height bytes are the luminance plane, which is the part
			// decode reads.
			parameters.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(parameters);
			// The size is read back rather than taken from best, so it is also correct when no
			// supported sizes were listed and the default size was kept.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared first, so no frame is delivered after the camera is
			// released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 相机的一帧（NV21）：识别出二维码时关闭相机并打开结果，否则继续扫描。
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Preview frames arrive on the thread that opened the camera, here the main thread, so
		// decoding runs there.
		String text = decode(data, mPreviewSize.width, mPreviewSize.height);
		if (text != null) {
			// Closing the camera first stops further frames, so a result is opened only once.
			closeCamera();
			openScanResult(this, text);
		}
	}

	/**
	 * 打开扫描结果，然后关闭扫描界面。本应用短网址服务器（HostServer.getShorturlserver()）的短网址在地图上打开它所指的
	 * 地址点（PoiType 为二维码地址点）、路线（来自二维码）或定位器；其它文本，以及已过期或找不到的短网址，交给
	 * QRCodeResultActivity 显示。CaptureActivity 识别出的文本也由这里打开。
	 */
	public static void openScanResult(final Activity activity, final String text) {
		// Only text that begins with the short-URL server address is fetched. Any other text is
		// shown as is, with no network access.
		if (!text.startsWith(HostServer.getShorturlserver())) {
			showResult(activity, text);
			return;
		}
		new AsyncTask<Void, Void, MShortUrl>() {
			@Override
			protected MShortUrl doInBackground(Void... params) {
				try {
					// The scanned text itself is requested, and the response body is parsed as
					// MShortUrl JSON.
					HttpURLConnection conn = (HttpURLConnection) new URL(text).openConnection();
					try {
						// A status other than 200, an I/O error or unparsable JSON all give null,
						// which onPostExecute turns into showing the raw text.
						if (conn.getResponseCode() != 200) {
							return null;
						}
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						reader.close();
						return JsonHelper.parseObject(sb.toString(), MShortUrl.class);
					} finally {
						// The connection is closed whether reading succeeds or throws.
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(MShortUrl shortUrl) {
				super.onPostExecute(shortUrl);
				Intent intent = null;
				try {
					// A JSON error while building the map intent also falls back to showing the
					// raw text.
					intent = shortUrl == null ? null : getMapIntent(activity, shortUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (intent == null) {
					showResult(activity, text);
				} else {
					activity.startActivity(intent);
					// Both outcomes finish the calling activity.
					activity.finish();
				}
			}
		}.execute();
	}

	/** 短网址所指对象的地图界面；没有所指对象时为 null */
	private static Intent getMapIntent(Activity activity, MShortUrl shortUrl) throws JSONException {
		String detail = shortUrl.getRelatedDetailJson();
		// Without related detail or a URL type, there is nothing to place on a map.
		if (UtilTools.isNullOrEmpty(detail) || shortUrl.getUrlType() == null) {
			return null;
		}
		Intent intent = new Intent(activity, BaiduMapActivity.class);
		switch (shortUrl.getUrlType()) {
		// Both POI cases open the POI map, with the POI type overridden to the QR-code type.
		case PoiLocation:
		case PoiCategory:
			MPoi poi = JsonHelper.parseObject(detail, MPoi.class);
			poi.setPoiType(MPoi.POI_TYPE_QRCODE);
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_POI);
			intent.putExtra("Poi", poi);
			break;
		case Route:
			MRoute route = JsonHelper.parseObject(detail, MRoute.class);
			route.setFromQrCode(true);
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_ROUTE);
			intent.putExtra("Route", route);
			intent.putExtra("UserAvatar", route.getUserAvatar());
			intent.putExtra("IsCustomAvatar", route.getIsCustomAvatar());
			break;
		// Every other URL type is treated as a terminal, and its detail is parsed as an MDevice.
		default:
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_TERMINAL);
			intent.putExtra("Terminal", JsonHelper.parseObject(detail, MDevice.class));
			break;
		}
		return intent;
	}

	private static void showResult(Activity activity, String text) {
		Intent intent = new Intent(activity, QRCodeResultActivity.class);
		// The text is stored under CaptureActivity's result key.
		intent.putExtra(CaptureActivity.EXTRA_LAST_RESULT, text);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 用 zxing 识别相机一帧（NV21，前 width*height 字节为亮度）中的二维码，返回其文本；没有二维码时返回 null。
	 */
	public static String decode(byte[] frame, int width, int height) {
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Restricting decoding to QR codes stops the reader from trying other barcode formats on
		// every frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		try {
			Result result = new MultiFormatReader().decode(binaryBitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
