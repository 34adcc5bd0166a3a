/*
 * Streams a URL into a file in 10 KB chunks and reports start, progress and completion through a
 * DownLoadEvent. Connection failures are mapped to the app's two network exceptions. The static
 * stopDown flag works as the cancel switch: another thread clears it to end the loop after the
 * current chunk, and success is reported only while the flag is still set.
 */
package com.prirevan.hhlt.common.update;

import android.content.Context;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.exception.CNetException;
import com.prirevan.hhlt.common.exception.CServerNetException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadTool {
  private Context       ctx;
  /**
   * Static, so every instance reports to the listener given to the most recently constructed
   * DownloadTool.
   */
  private static DownLoadEvent mEvent;
  public static volatile boolean stopDown = true;

  private int           fileSize;
  private int           downLoadFileSize;

  public DownloadTool(Context context, DownLoadEvent event) {
    ctx = context;
    mEvent = event;
  }

  public void download(String strURL, File tempFile) throws CNetException, CServerNetException, Exception {
    boolean netError = false;
    Exception err = null;
    try {
      URL myURL = new URL(strURL);
      HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
      conn.connect();
      InputStream is = conn.getInputStream();
      // This is -1 when the server sends no length, and that value is passed on as the total size.
      fileSize = conn.getContentLength(); // 根据响应获取文件大小
      FileOutputStream fos = new FileOutputStream(tempFile);
      byte[] buf = new byte[10240];
      int numread;
      downLoadFileSize = 0;
      mEvent.onDownLoadStart(fileSize);
      do {
        numread = is.read(buf);
        if (numread <= 0) {
          break;
        }
        fos.write(buf, 0, numread);
        downLoadFileSize += numread;
        mEvent.onDownLoadProgress(downLoadFileSize);
      } while (stopDown);
      if (fos != null) {
        fos.close();
      }
      if (is != null) {
        is.close();
      }
      if (conn != null) {
        conn.disconnect();
      }
      if (stopDown) { // 下载完成
        mEvent.onDownLoadSuccess();
      }
    } catch (Exception ex) {
      netError = true;
      err = ex;
    }

    // ConnectException is tested first because it is itself a SocketException. A refused
    // connection becomes the server exception, other socket errors and timeouts become the network
    // one, and anything else is rethrown unchanged.
    if (netError && err instanceof ConnectException) {
      // 网络异常
      throw new CServerNetException(ctx.getString(R.string.server_exception_msg));
    } else if (netError && (err instanceof SocketException || err instanceof SocketTimeoutException)) {
      // 网络异常
      throw new CNetException(ctx.getString(R.string.net_exception_msg));
    } else if (netError) {
      // 其他程序错误
      throw err;
    }

  }
}
