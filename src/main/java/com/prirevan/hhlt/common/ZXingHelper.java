/*
 * Renders QR-code bitmaps with ZXing and runs a dialog flow around a short URL issued by the
 * server. showQrCodeDialog fetches the short URL on a background task, draws a QR image at 70% of
 * the screen width and shows it in an AlertDialog that can save it as a PNG. For the owner, a tip
 * in that dialog opens showShortUrlEditDialog, which sets a share period on the same MShortUrl
 * object and hands it to ShortUrlGenTask to update or create it on the server. A "QrCodeIsShown"
 * boolean extra on the activity's intent is set true when the dialog appears and cleared again as
 * the dialogs close or an image is saved.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.rest.HostServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ZXingHelper {
  /**
   * Encodes the content into a square BitMatrix whose side is width, then maps each set module to
   * opaque black. Unset entries stay 0, which is fully transparent in ARGB_8888. A WriterException
   * from encode propagates to the caller.
   */
  public static Bitmap genQrCodeBitmap(String content, int width, int height) throws WriterException {
    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
    BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, width, width);

    int w = bitMatrix.getWidth();
    int h = bitMatrix.getHeight();
    // Row-major buffer indexed y * w + x, so with w = 300 the module at (5, 2) lands at index 605.
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (bitMatrix.get(x, y)) {
          pixels[y * w + x] = 0xff000000;
        }
      }
    }
    Bitmap qrCodeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // The stride equals w because each row of the buffer is exactly one bitmap row.
    qrCodeBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return qrCodeBitmap;
  }

  /**
   * Swallows WriterException and returns null in that case. A logo takes precedence: with a logo,
   * drawCenterLogo draws the title. Without one, the title is drawn only when non-empty, and with
   * neither the bare QR bitmap is returned.
   */
  public static Bitmap genQrCodeBitmap(String content, int width, int height, Bitmap logo,
      String topTitle) {
    Bitmap qrCodeBitmap = null;
    try {
      qrCodeBitmap = genQrCodeBitmap(content, width, height);
      if (logo != null) {
        qrCodeBitmap = drawCenterLogo(qrCodeBitmap, logo, topTitle);
      } else if (!UtilTools.isNullOrEmpty(topTitle)) {
        qrCodeBitmap = DrawTopTitle(qrCodeBitmap, topTitle);
      }
    } catch (WriterException e) {
      e.printStackTrace();
    }
    return qrCodeBitmap;
  }

  /**
   * Builds a canvas 20 px taller than the code with a white fill, so the transparent pixels from
   * encoding become white. Example: a 504 px code gives fontSize 25, the title baseline at y = 30
   * and the second line at y = 484, both centred at x = 252.
   */
  private static Bitmap DrawTopTitle(Bitmap qrCode, String title) {
    int qrWidth = qrCode.getWidth();
    int qrHeight = qrCode.getHeight();

    int retWidth = qrWidth;
    int retHeight = qrHeight + 20;
    Bitmap retImage = Bitmap.createBitmap(retWidth, retHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(retImage);
    canvas.drawColor(Color.WHITE);

    canvas.drawBitmap(qrCode, 0, 0, null);

    Paint paint = new Paint();
    int fontSize = 20;
    // Codes wider than 380 px get the larger 25 px font.
    if (qrWidth > 380) {
      fontSize = 25;
    }
    paint.setTextSize(fontSize);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(title, qrWidth / 2, fontSize + 5, paint);
    // The fixed second line is drawn inside the lower margin of the code, fontSize - 5 px above
    // its bottom edge.
    canvas.drawText("扫一扫 看地图", qrWidth / 2, qrHeight - fontSize + 5, paint);

    // The save/restore pair leaves what has already been drawn into retImage untouched.
    canvas.save(Canvas.ALL_SAVE_FLAG);
    canvas.restore();

    return retImage;
  }

  /**
   * Same layout as DrawTopTitle, but with a centred logo and only a title line. Integer halving
   * centres the logo, e.g. a 300 px code and a 60 px logo give an offset of 120.
   */
  private static Bitmap drawCenterLogo(Bitmap qrCode, Bitmap logo, String title) {
    int qrWidth = qrCode.getWidth();
    int qrHeight = qrCode.getHeight();
    int logoWidth = logo.getWidth();
    int logoHeight = logo.getHeight();

    int retWidth = qrWidth;
    int retHeight = qrHeight + 20;
    Bitmap retImage = Bitmap.createBitmap(retWidth, retHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(retImage);
    canvas.drawColor(Color.WHITE);

    canvas.drawBitmap(qrCode, 0, 0, null);
    canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);

    Paint paint = new Paint();
    int fontSize = 20;
    // Codes wider than 335 px get the larger 25 px font.
    if (qrWidth > 335) {
      fontSize = 25;
    }
    paint.setTextSize(fontSize);
    paint.setTextAlign(Paint.Align.CENTER);
    // The title x uses qrHeight / 2, which matches qrWidth / 2 because the encoded code is square.
    canvas.drawText(title, qrHeight / 2, fontSize + 5, paint);

    canvas.save(Canvas.ALL_SAVE_FLAG);
    canvas.restore();

    return retImage;
  }

  /**
   * 
   * @param activity 上下文对象
   * @param urlType ShortUrlType 短网址的类型
   * @param relatedId int 短网址的关联对象ID
   * @param relatedCreatorId int 短网址的所属用户ID
   * @param relatedName String 对话框标题
   * @return AsyncTask 二维码生成任务
   */
  public static AsyncTask<Void, Void, Integer> showQrCodeDialog(final Activity activity, final ShortUrlType urlType,
      final int relatedId, final int relatedCreatorId, final String relatedName) {
    // The result code is 1 when a short URL was parsed, -1 when the response was empty and -2 when
    // JSON parsing failed. shortUrl is written in doInBackground and read in onPostExecute, which
    // AsyncTask runs afterwards on the UI thread.
    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
      private ProgressDialog progressDialog;
      MShortUrl shortUrl;

      @Override
      protected Integer doInBackground(Void... params) {
        int result = 0;

        try {
          // Request path is built from the URL type id, related object id and owner id, in that
          // order.
          String serviceUrl = String.format("CommonService/GetShortUrl/%1$s/%2$s/%3$s", urlType.getId(), relatedId,
              relatedCreatorId);
          RestHelper restHelper = new RestHelper(activity);
          String jsonResult = restHelper.getRestGetResult(serviceUrl);
          if (UtilTools.isNullOrEmpty(jsonResult)) {
            result = -1;
          } else {
            shortUrl = JsonHelper.parseObject(jsonResult, MShortUrl.class);
            result = 1;
          }
        } catch (JSONException e) {
          e.printStackTrace();
          result = -2;
        }

        return result;
      }

      @Override
      protected void onPreExecute() {
        // Indeterminate and cancelable, and dismissed first thing in onPostExecute.
        progressDialog = ProgressDialog.show(activity, null, "正在生成二维码，请稍候...", true, true);
      }

      @Override
      protected void onPostExecute(Integer result) {
        progressDialog.dismiss();
        switch (result) {
        case -2:
          Toast.makeText(activity, "二维码解析失败，请检查数据格式", Toast.LENGTH_SHORT).show();
          break;
        case -1:
          Toast.makeText(activity, "二维码生成失败，请检查网络连接", Toast.LENGTH_SHORT).show();
          break;
        case 1:
          // Showing a dialog on an activity that is finishing would fail, so that case ends
          // silently.
          if (activity.isFinishing())
            break;
          activity.getIntent().putExtra("QrCodeIsShown", true);
          View view = LayoutInflater.from(activity).inflate(R.layout.poi_qrcode, null);
          final TextView txtTips = (TextView) view.findViewById(R.id.poiQrCode_txtTips);
          ImageView imgQrCode = (ImageView) view.findViewById(R.id.poiQrCode_ivImage);
          ((View) imgQrCode.getParent()).setVisibility(View.VISIBLE);
          // Full QR payload is the short-URL server prefix followed by the short code.
          String poiQrUrl = HostServer.getShorturlserver() + shortUrl.getShortUrl1();
          // 二维码边长取屏幕宽度的70%
          int qrImgSize = ViewUtils.getDisplayMetrics(activity).widthPixels;
          // Example: a 1080 px wide screen gives 756 px. With no logo, the image gets its title
          // from DrawTopTitle at font size 25 and ends up 776 px tall.
          qrImgSize = (int) (qrImgSize * 0.7);
          final Bitmap qrCodeImage = ZXingHelper.genQrCodeBitmap(poiQrUrl, qrImgSize, qrImgSize, null, "地图二维码");
          imgQrCode.setImageBitmap(qrCodeImage);

          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Saving closes the dialog, so the shown flag is cleared here as well.
              activity.getIntent().putExtra("QrCodeIsShown", false);
              // 保存二维码图片到文件系统中
              if (!UtilTools.existSDCard()) {
                Toast.makeText(activity, "存储卡不可用", Toast.LENGTH_SHORT).show();
              } else {
                String folderPath = UtilTools.getAppExternalPath() + "Images/QrCode/";
                UtilTools.createDirectory(folderPath);
                // The file name is the current time as a 14-digit yyyyMMddHHmmss string plus
                // ".png".
                File file = UtilTools.createFile(folderPath
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png");
                if (file == null) {
                  Toast.makeText(activity, "创建二维码图片文件失败", Toast.LENGTH_SHORT).show();
                } else {
                  FileOutputStream fos;
                  try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    qrCodeImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    Toast.makeText(activity, "二维码图片已经保存到 " + file.getPath(), Toast.LENGTH_LONG).show();
                  } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "二维码图片保存失败", Toast.LENGTH_SHORT).show();
                  }
                }
              }
            }
          };
          final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(relatedName)
              .setPositiveButton("保存图片", listener).setView(view).setNegativeButton("关闭", null).show();
          // A tag on txtTips marks a switch to the edit dialog. In that case the flag stays true
          // until the edit dialog's own dismiss listener clears it.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if (txtTips.getTag() == null)
                activity.getIntent().putExtra("QrCodeIsShown", false);
            }
          });

          // Only the creator of the related object sees the tip and can change its share period.
          boolean isOwner = relatedCreatorId == UserHelper.getLoginedUserId(activity);
          if (isOwner) {
            String tip = "提示：登录“在哪里网”也可以获取此二维码图片，你可以复制并分享此图片。图片在分享有效期内扫描有效。\n当前有效期";
            // An end time containing "2050" is shown as long-term instead of as a date.
            if (shortUrl.getShareEndTime().contains("2050"))
              tip += "：长期";
            else
              tip += "至 " + shortUrl.getShareEndTime();
            tip += "。单击可修改有效期。";
            txtTips.setText(tip);
            txtTips.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The tag is set before dismiss() so the dismiss listener already sees it as
                // non-null.
                v.setTag(true);
                dialog.dismiss();
                ZXingHelper.showShortUrlEditDialog(activity, shortUrl);
              }
            });
          }
          txtTips.setVisibility(isOwner ? View.VISIBLE : View.GONE);
          break;
        }
      }
    };
    // Starts at once. The task is returned so callers can hold or cancel it.
    task.execute();
    return task;
  }

  /**
   * Offers three periods, the titles at indexes 3 to 5, since subList's end index is exclusive. It
   * writes the chosen ShortUrlTimeSpan into the caller's MShortUrl, which ShortUrlGenTask then
   * sends.
   */
  static void showShortUrlEditDialog(final Activity activity, final MShortUrl shortUrl) {
    List<String> shortUrlItems = ShortUrlTimeSpan.getAllTitles();
    shortUrlItems = shortUrlItems.subList(3, 6);
    SimpleAdapter adapter = ViewUtils.getRadioButtonAdapter(activity, R.drawable.btn_radio_off, shortUrlItems);

    View view = LayoutInflater.from(activity).inflate(R.layout.poi_shorturl, null);
    ((TextView) view.findViewById(R.id.poiShortUrl_txtCurrentDetail)).setText("当前有效期");
    ((TextView) view.findViewById(R.id.poiShortUrl_txtBeginTime)).setText("开始时间：" + shortUrl.getShareStartTime());
    ((TextView) view.findViewById(R.id.poiShortUrl_txtEndTime)).setText("结束时间：" + shortUrl.getShareEndTime());
    GridView gvTimeSpan = ((GridView) view.findViewById(R.id.poiShortUrl_gvTimeSpan));
    gvTimeSpan.setAdapter(adapter);
    // Radio 2 is drawn checked and the span is set to OneMonth in the same step. Confirming
    // without a tap therefore sends OneMonth.
    ViewUtils.changeButtonCheckState(adapter, 2, true);
    gvTimeSpan.requestFocus();
    shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
    gvTimeSpan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        BaseAdapter adapter = (BaseAdapter) av.getAdapter();
        ViewUtils.selectRadioButton(adapter, position);
        @SuppressWarnings("unchecked")
        HashMap<Object, Object> map = (HashMap<Object, Object>) adapter.getItem(position);
        // The tapped row's "itemRadioText" title is mapped back to its ShortUrlTimeSpan,
        // overwriting the default.
        shortUrl.setShareTimeSpan(ShortUrlTimeSpan.getByTitle(map.get("itemRadioText").toString()));
      }
    });

    // Every way of closing this dialog, confirm or close, ends in the dismiss listener that clears
    // the shown flag.
    new AlertDialog.Builder(activity).setTitle("修改有效期").setView(view)
        .setPositiveButton("修改", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ShortUrlGenTask task = new ShortUrlGenTask(activity, shortUrl);
            task.execute();
          }
        }).setNegativeButton("关闭", null).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            activity.getIntent().putExtra("QrCodeIsShown", false);
          }
        });
  }

  /**
   * A positive short URL id means an existing record, which is updated over GET with the new span
   * id. Otherwise the whole object is POSTed to be generated. The result is 1 on success and 0
   * otherwise, and it drives a single toast.
   */
  private static class ShortUrlGenTask extends AsyncTask<Void, Void, Integer> {
    private Context _context;
    private MShortUrl _shortUrl;
    private ProgressDialog _progressDialog;

    public ShortUrlGenTask(Context context, MShortUrl shortUrl) {
      _context = context;
      _shortUrl = shortUrl;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The message depends on the same id test that doInBackground uses to choose between update
      // and create.
      _progressDialog = ProgressDialog.show(_context, "", _shortUrl.getShortUrlId() > 0 ? "短网址修改中..." : "短网址生成中…",
          true, true);
    }

    @Override
    protected Integer doInBackground(Void... params) {
      int result = 0;

      if (_shortUrl.getShortUrlId() > 0) {
        String serviceUrl = String.format("CommonService/UpdateShortUrlShareTime/%1$s/%2$s", _shortUrl.getShortUrlId(),
            _shortUrl.getShareTimeSpan().getId());
        RestHelper restHelper = new RestHelper(_context);
        String jsonResult = restHelper.getRestGetResult(serviceUrl);
        if (!UtilTools.isNullOrEmpty(jsonResult)) {
          // parseBoolean accepts only "true" (any case), so any other non-empty body counts as
          // failure. An empty body leaves the result at 0.
          if (Boolean.parseBoolean(jsonResult))
            result = 1;
          else
            result = 0;
        }
      } else {
        String serviceUrl = "CommonService/GenShortUrl";
        RestHelper restHelper = new RestHelper(_context);
        String jsonResult = restHelper.getRestPostResult(serviceUrl, _shortUrl);
        // The returned string replaces the object's short code even when it is empty, and
        // emptiness then decides the result.
        _shortUrl.setShortUrl1(RestHelper.getJsonStringResult(jsonResult));
        if (!UtilTools.isNullOrEmpty(_shortUrl.getShortUrl1())) {
          result = 1;
        } else {
          result = 0;
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      _progressDialog.dismiss();
      // Create and update both report with the same success or failure wording about the period
      // change.
      Toast.makeText(_context, "有效期修改" + (result > 0 ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
    }

  }
}
