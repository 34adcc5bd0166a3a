/*
 * Loads images in three tiers: an in-memory map of soft references keyed by URL, then a file in a
 * cache directory named after the URL's last path segment, then a download on a new thread. A hit
 * in either cache is returned at once. A download makes loadBitmap return null immediately. The
 * image later reaches the ImageCallBack as a 60x60 copy on the thread that called loadBitmap, and
 * is also stored in memory and on disk.
 */
package com.prirevan.hhlt.common.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.prirevan.hhlt.common.UtilTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AsyncBitmapLoader {

  /**
   * Reads and writes synchronize on the map itself, because download threads insert entries while
   * callers look them up.
   */
  private HashMap<String, SoftReference<Bitmap>> mImageCacheMap = null;

  public interface ImageCallBack {
    public void imageLoad(ImageView imageView, Bitmap bitmap);
  }

  public AsyncBitmapLoader() {
    mImageCacheMap = new HashMap<String, SoftReference<Bitmap>>();
  }

  public Bitmap loadBitmap(final ImageView imageView, final String cachePath, String imageUrl, final ImageCallBack imageCallBack) {
    // Backslashes become slashes so the memory key, the cached file name and the URL all split on
    // '/' the same way.
    final String formattedUrl = imageUrl.replace('\\', '/');
    UtilTools.createDirectory(cachePath);
    // 首先从内存中取
    SoftReference<Bitmap> softReference;
    synchronized (mImageCacheMap) {
      softReference = mImageCacheMap.get(formattedUrl);
    }
    // Disk is only searched when the URL has no map entry; an entry whose bitmap was reclaimed
    // goes straight on to a new download.
    if (softReference != null) {
      Bitmap bitmap = softReference.get();
      if (bitmap != null) {
        return bitmap;
      }
    } else {
      String bitmapName = formattedUrl.substring(formattedUrl.lastIndexOf("/") + 1);
      File cacheDir = new File(cachePath);
      File[] cacheFiles = cacheDir.listFiles();
      if (cacheFiles != null)
        for (File file : cacheFiles) {
          if (bitmapName.equals(file.getName())) { // 从本地取
            // cachePath is joined without a separator, so callers must pass it with a trailing
            // slash for this to open the listed file.
            return BitmapFactory.decodeFile(cachePath + bitmapName);
          }
        }
    }
    // Created on the calling thread, which must have a looper, so the callback runs there rather
    // than on the download thread.
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
      }
    };
    // 从网络下载
    new Thread() {
      @Override
      public void run() {
        try {
          URL url = new URL(formattedUrl);
          // 打开连接
          URLConnection con = url.openConnection();
          InputStream inputStream = con.getInputStream();
          if (inputStream != null) {
            Bitmap decoded = BitmapFactory.decodeStream(inputStream);
            // Every image is scaled to 60x60 before caching, so both the memory and the disk cache
            // hold only the thumbnail.
            Bitmap bitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, 60, 60, true);
            if (bitmap != null) {
              synchronized (mImageCacheMap) {
                mImageCacheMap.put(formattedUrl, new SoftReference<Bitmap>(bitmap));
              }
              // 通知ImageView显示Image
              Message msg = handler.obtainMessage(0, bitmap);
              handler.sendMessage(msg);
              // 保存图片到本地
              File file = new File(cachePath + formattedUrl.substring(formattedUrl.lastIndexOf("/") + 1));
              if (!file.exists()) {
                try {
                  file.createNewFile();
                } catch (IOException e1) {
                  e1.printStackTrace();
                }
              }
              FileOutputStream fileOutputStream = new FileOutputStream(file);
              Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
              // URLs ending in jpg or jpeg are saved as JPEG and everything else as PNG; for
              // example photo.Jpeg gives JPEG.
              String fileEx = formattedUrl.substring(formattedUrl.lastIndexOf(".") + 1).toUpperCase();
              if (fileEx.equals("JPG") || fileEx.equals("JPEG")) {
                format = Bitmap.CompressFormat.JPEG;
              }
              bitmap.compress(format, 100, fileOutputStream);
              fileOutputStream.close();
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
    return null;
  }
}
