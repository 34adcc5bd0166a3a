/*
 * Downloads a new APK and hands it to the system installer. The constructor empties fileDir and
 * picks a temp file in it. runUpdate then shows a progress dialog and runs DownloadTool on a
 * background thread, with this object as the DownLoadEvent that drives the dialog. Errors come
 * back through handler as message text, and cancelling asks for confirmation before it clears
 * DownloadTool.stopDown.
 */
package com.prirevan.hhlt.common.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ViewUtils;

import java.io.File;

public class SoftwareUpdateTool implements DownLoadEvent {
  private Context         ctx;
  private File            tempFile;
  private String          uriPath;
  /**
   * Cleared when the download directory cannot be listed or emptied; after that, runUpdate does
   * nothing.
   */
  private boolean         haveSdCard = true;

  private ProgressDialog  xh_pDialog;
  private Thread          downThread;

  /**
   * Runs on the thread that created the tool; message 0 carries a failed download's text, closes
   * the dialog and shows the text as a toast.
   */
  private Handler         handler    = new Handler() {
                                       public void handleMessage(Message msg) {
                                         switch (msg.what) {
                                           case 0:
                                             if (xh_pDialog != null)
                                               xh_pDialog.dismiss();
                                             Toast.makeText(ctx, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                                             break;
                                         }
                                         super.handleMessage(msg);
                                       }
                                     };

  public SoftwareUpdateTool(String fileDir, String srcAPK, Context context) {
    uriPath = srcAPK;
    ctx = context;
    initDownload(fileDir);
  }

  private void initDownload(String fileDir) {
    // For a source ending in /app.apk this gives extension apk and base name app.
    String fileEx = uriPath.substring(uriPath.lastIndexOf(".") + 1, uriPath.length()).toLowerCase();
    String fileNa = uriPath.substring(uriPath.lastIndexOf("/") + 1, uriPath.lastIndexOf("."));
    try {
      // Every file already in the directory is deleted first. If the directory does not exist,
      // listFiles returns null, the loop throws, and the catch marks the SD card as missing.
      File[] files = new File(fileDir).listFiles();
      for (int i = 0; i < files.length; i++) {
        files[i].delete();
      }
      // A random number from 0 to 999 is appended, so app.apk might be saved as app417.apk.
      String tagetFile = fileNa + (int) (Math.random() * 1000) + "." + fileEx;
      tempFile = new File(fileDir, tagetFile);
    } catch (Exception ex) {
      ex.printStackTrace();
      haveSdCard = false;
    }
  }

  private void initProgressDialog() {
    xh_pDialog = new ProgressDialog(ctx);
    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    xh_pDialog.setTitle(R.string.download_title);
    xh_pDialog.setMessage(ctx.getResources().getString(R.string.download_msg));
    xh_pDialog.setIcon(android.R.drawable.ic_dialog_info);
    xh_pDialog.setIndeterminate(false);
    xh_pDialog.setCancelable(false);
    // The button dismisses the dialog before cancelDownThread asks for confirmation, which is why
    // choosing to continue shows it again.
    xh_pDialog.setButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int i) {
        cancelDownThread();
      }
    });
    xh_pDialog.show();
  }

  @Override
  public void onDownLoadStart(int totalSize) {
    if (xh_pDialog != null) {
      xh_pDialog.setMax(totalSize);
      xh_pDialog.setProgress(0);
    }
  }

  @Override
  public void onDownLoadProgress(int downloadedSize) {
    if (xh_pDialog != null)
      xh_pDialog.setProgress(downloadedSize);
  }

  @Override
  public void onDownLoadSuccess() {
    if (xh_pDialog != null)
      xh_pDialog.dismiss();
    if (tempFile.exists())
      setupAPK();
  }

  @Override
  public void onDownLoadFailed(String msg) {

  }

  public void runUpdate() {
    if (haveSdCard) {
      initProgressDialog();
      downloadThread();
    }
  }

  private void downloadThread() {
    downThread = new Thread(new Runnable() {
      public void run() {
        try {
          DownloadTool tool = new DownloadTool(ctx, SoftwareUpdateTool.this);
          tool.download(uriPath, tempFile);
        } catch (Exception e) {
          Message msg = new Message();
          msg.what = 0;
          // For the two network exceptions this is the localized text from resources, so it can be
          // shown to the user as it is.
          msg.obj = e.getMessage();
          handler.sendMessage(msg);
        }
      }
    });
    downThread.start();
  }

  private void cancelDownThread() {
    DialogInterface.OnClickListener negtiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialoginterface, int i) {
        // Only clears the flag. The loop stops after its current chunk, onDownLoadSuccess is
        // skipped, and the thread ends without sending any message.
        DownloadTool.stopDown = false;
      }
    };
    AlertDialog.Builder alertBuilder = ViewUtils.genAlertDialogBuilder(negtiveListener, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        xh_pDialog.show();
      }
    }, ctx, "取消下载", "继续下载");
    alertBuilder.setTitle(R.string.prompt).setMessage("你确定取消下载吗？").show();
  }

  private void setupAPK() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Needed because ctx may not be an Activity, and starting an activity from any other context
    // requires a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String type = MimeTool.getMIMEType(tempFile);
    intent.setDataAndType(Uri.fromFile(tempFile), type);
    ctx.startActivity(intent);
  }
}
