/*
 * Builds a share message around a server-issued short link and delivers it by SMS or posts it to
 * the Sina or Tencent microblog. showShareSms shows an options dialog, or for a microblog share of
 * a place or route starts right away, and records the choices in a ShortUrlParams and the
 * MShortUrl model. ShortUrlPostTask then asks the server for a short code and writes the message
 * text for the URL type. The action field picks what follows: a copy/send dialog for SMS, or an
 * editable microblog dialog whose ShareWeiBoTask builds a QR-code image, saves it and uploads it.
 * Both tasks and the handler share one progress dialog. The handler binds to the Looper of the
 * thread that builds this object, so it must be built on the UI thread.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.LocationShareDuration;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UploadType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.UpMapActivity;
import com.tencent.weibo.api.TAPI;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSUtils {
    /**
     * Used for inflating, dialogs, toasts and broadcasts; ShareWeiBoTask casts it to Activity, so
     * the microblog path needs an Activity here.
     */
    private Context mContext;
    /**
     * Shared by both tasks and the handler: each task's onPreExecute replaces it, and
     * onPostExecute or the handler dismisses whichever one is current.
     */
    private ProgressDialog mProgressDialog;
    /**
     * SMS leads to the copy/send dialog and any other value leads to the microblog dialog; the
     * constant also carries the relevance id and type that getFirstUploadImg reads.
     */
    private Action action;

    /**
     * The handler field is set as part of construction too, which is why the constructing thread
     * decides where toasts are shown.
     */
    public SMSUtils(Context context, Action action) {
        this.mContext = context;
        this.action = action;
    }

    /**
     * Options filled in by showShareSms and its grid listeners, then passed to ShortUrlPostTask
     * and broadcastUploadLocation. IsShare starts false; device shares set it true and the
     * advanced checkbox inverts it. AddressInSms is set true only for place, category and route
     * shares.
     */
    private class ShortUrlParams {
        // 当IsShare为true，且传入ShareDuration为Many(多次连续时)时，获取该选项的值
        boolean IsShare;

        // 默认为分享一次时长
        LocationShareDuration ShareDuration = LocationShareDuration.Once;
        //短信内是否包含地址文字描述，如果AddressInSms为false，则短信内只包含一条短链接
        // 默认为false，只有传入为PoiLocation时，高级选项有效
        boolean AddressInSms;
    }

    /**
     * Gets a short code off the UI thread, returning 1 if it got one and 0 if not, then builds the
     * message text on the UI thread and hands it to the SMS or microblog dialog.
     */
    private class ShortUrlPostTask extends AsyncTask<Void, Void, Integer> {

        private String mMessageContent;
        private String mShortUrlChars;

        private MShortUrl mShortUrl;

        private ShortUrlParams mUrlParams;

        private BDLocation mLocation;

        public ShortUrlPostTask(String messageContent, MShortUrl shortUrl, BDLocation location,
                ShortUrlParams urlParams) {
            mMessageContent = messageContent;
            mShortUrl = shortUrl;
            mLocation = location;
            mUrlParams = urlParams;
        }

        /**
         * With a location the parameters are the fix kind (0 for GPS, 1 otherwise), latitude and
         * longitude to six decimals and speed to two, each followed by a comma. For example a GPS
         * fix at 31.23, 121.47 moving at 3.5 gives "0,31.230000,121.470000,3.50," and then the
         * random code. Place and route shares pass no location, so only the random code is sent.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // 获取地图参数
            String urlParams = "";
            if (mLocation != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(mLocation.getLocType() == BDLocation.TypeGpsLocation ? "0," : "1,");
                // 6位小数位
                DecimalFormat df = new DecimalFormat("0.000000");
                sb.append(df.format(mLocation.getLatitude()) + ",");
                sb.append(df.format(mLocation.getLongitude()) + ",");
                sb.append(new DecimalFormat("0.00").format(mLocation.getSpeed()) + ",");
                urlParams = sb.toString();
            }

            // The random code goes after the trailing comma in both cases and is stored on the
            // model, which is the object posted to the server.
            urlParams += mShortUrl.genRandomCode();
            mShortUrl.setUrlParams(urlParams);

            RestHelper restHelper = new RestHelper(mContext);
            // Posts the whole model to the GenShortUrl service; getJsonStringResult pulls out the
            // short code, which is later joined to the short-URL server address.
            String jsonResult = restHelper.getRestPostResult("CommonService/GenShortUrl", mShortUrl);
            mShortUrlChars = RestHelper.getJsonStringResult(jsonResult);
            // 当获取结果为空时
            if (UtilTools.isNullOrEmpty(mShortUrlChars)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable; kept in the shared field so onPostExecute can dismiss
            // it.
            mProgressDialog = ProgressDialog.show(mContext, "", "正在生成分享短信…", true, true);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            super.onPostExecute(result);
            StringBuilder sb = new StringBuilder();
            // Each branch puts the user's nickname in brackets, then the content, then the full
            // link made of the short-URL server plus the code.
            if (result > 0) {
                MUser user = UserHelper.getUserInfo(mContext);
                // The type can differ from what the caller set, because the options dialog
                // switches it to DeviceTrack when a multi-step duration is chosen.
                switch (mShortUrl.getUrlType()) {
                // The content is followed by a label for a satellite fix when the location came
                // from GPS and a base-station label otherwise, so mLocation must be set for this
                // type.
                case DeviceLocation:
                    sb.append("[").append(user.getUserNickName()).append("]我在这里：");
                    sb.append(mMessageContent + "（"
                            + (mLocation.getLocType() == BDLocation.TypeGpsLocation ? "卫星定位" : "基站定位") + "）");
                    sb.append("。点击查看地图：");
                    sb.append(HostServer.getShorturlserver() + mShortUrlChars);
                    if (mUrlParams != null) {
                        // Once starts a single upload; any other duration starts continuous
                        // uploading.
                        if (mUrlParams.ShareDuration == LocationShareDuration.Once) {
                            broadcastUploadLocation(mContext, UploadType.Once, mUrlParams);
                        } else {
                            broadcastUploadLocation(mContext, UploadType.Many, mUrlParams);
                        }
                    }
                    break;
                case PoiLocation:
                    sb.append("[").append(user.getUserNickName()).append("]给你分享的地址点：");
                    sb.append(mMessageContent);
                    sb.append(" 点击查看地图：");
                    sb.append(HostServer.getShorturlserver() + mShortUrlChars);
                    break;
                case DeviceTrack:
                    // The duration's id is printed as the minute count and is the same value
                    // broadcast as Times.
                    int minutes = mUrlParams.ShareDuration.getId();
                    sb.append("[").append(user.getUserNickName()).append("]我将给你分享连续" + minutes + "分钟的位置，现在在这里：");
                    sb.append(mMessageContent + "（"
                            + (mLocation.getLocType() == BDLocation.TypeGpsLocation ? "卫星定位" : "基站定位") + "）");
                    sb.append(" 点击查看地图：");
                    sb.append(HostServer.getShorturlserver() + mShortUrlChars);
                    if (mUrlParams != null) {
                        if (mUrlParams.ShareDuration == LocationShareDuration.Once) {
                            broadcastUploadLocation(mContext, UploadType.Once, mUrlParams);
                        } else {
                            broadcastUploadLocation(mContext, UploadType.Many, mUrlParams);
                        }
                    }
                    break;

                case PoiCategory:
                    sb.append("[").append(user.getUserNickName()).append("]给你分享的多个地址点：");
                    sb.append(mMessageContent);
                    sb.append(" 点击查看地图：");
                    sb.append(HostServer.getShorturlserver() + mShortUrlChars);
                    break;
                case Route:
                    sb.append("[").append(user.getUserNickName()).append("]给你分享的路线：");
                    sb.append(mMessageContent);
                    sb.append(" 点击查看地图：");
                    sb.append(HostServer.getShorturlserver() + mShortUrlChars);
                    break;
                default:

                    break;
                }
                // 来源
                sb.append(" （发自“在哪里”安卓手机版）");
                // The microblog path also receives the full short link, which is what the QR code
                // encodes.
                if (action == Action.SMS) {
                    showMsgDialog(sb.toString());
                } else {
                    shareWeiBoDialog(sb.toString(), HostServer.getShorturlserver() + mShortUrlChars, action);
                }
            } else {
                // 提示分享短信生成失败
                Toast.makeText(mContext, "分享短信生成失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 定位分享或位置追踪，发送广播通知上传位置数据服务处理
     * 
     * @param context
     *            发送广播所用的context
     * @param uploadType
     *            上传类型（一次上传或连续上传）
     * @param urlParams
     *            选项参数
     */
    private void broadcastUploadLocation(Context context, UploadType uploadType, ShortUrlParams urlParams) {
        Intent intent = new Intent();
        intent.setAction(UpMapActivity.BROADCAST_ACTION);

        switch (uploadType) {
        case Once:
            // 启动单次上传
            intent.putExtra("SendOnceService", true);
            break;
        case Many:
            // 启动连续上传
            intent.putExtra("SendManyService", true);
            intent.putExtra("Times", urlParams.ShareDuration.getId());
            intent.putExtra("IsShare", urlParams.IsShare);
            break;
        default:
            break;
        }
        context.sendBroadcast(intent);
    }

    /**
     * 显示发送短信选项框
     */
    public void showShareSms(MShortUrl model, final String messageContent, String remark, final BDLocation location) {
        GridView gvTimeSpanOrOther = null;
        GridView gvAdvancedOrOther = null;
        SimpleAdapter adapter1 = null;
        SimpleAdapter adapter2 = null;

        // 取第4至第6项时效
        final List<String> mShortUrlTimeSpanTitles = ShortUrlTimeSpan.getAllTitles().subList(3, 6);
        // 生成短信参数
        final ShortUrlParams urlParams = new ShortUrlParams();

        switch (model.getUrlType()) {
        case DeviceLocation:
        case DeviceTrack:
            // Followers can see the data by default; ticking the advanced checkbox turns this off
            // (see the inverted assignment further down).
            urlParams.IsShare = true;
            // 短信内容设置

            View view = LayoutInflater.from(mContext).inflate(R.layout.sms_sharelocation, null);
            // 短链URL过期时间 选择面板
            gvTimeSpanOrOther = (GridView) view.findViewById(R.id.grid_urlexpired);
            gvAdvancedOrOther = (GridView) view.findViewById(R.id.grid_advanced);
            // 连续取点时长
            final GridView gvManyShareDuration = (GridView) view.findViewById(R.id.grid_many);

            // textview添加事件，控制“高级选项”显示与隐藏
            final LinearLayout advancedPanel = (LinearLayout) view.findViewById(R.id.linear_advanced);
            view.findViewById(R.id.txt_advanced).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.onViewToggleClick(advancedPanel, v);
                }
            });

            // 时效adapter
            adapter1 = ViewUtils.getRadioButtonAdapter(mContext, R.drawable.btn_radio_off, mShortUrlTimeSpanTitles);
            adapter2 = ViewUtils
                    .getRadioButtonAdapter(R.drawable.btn_radio_off, new String[] { "本次上传数据关注者不可见" }, mContext);

            // 连续时长默认选择第一项
            SimpleAdapter adapterManyDuration = ViewUtils.getRadioButtonAdapter(mContext, R.drawable.btn_radio_off,
                    LocationShareDuration.getAllTitles());
            // Lists every share duration so the user can pick a single share or continuous
            // tracking.
            gvManyShareDuration.setAdapter(adapterManyDuration);
            // Only the radio state is set here; urlParams keeps its default of Once until an item
            // is clicked.
            ViewUtils.changeButtonCheckState(adapterManyDuration, 0, true);
            gvManyShareDuration.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    BaseAdapter adapter = (BaseAdapter) arg0.getAdapter();
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(arg2);
                    // Maps the clicked item back to a duration through its displayed title, stored
                    // under the "itemRadioText" key, then moves the radio mark to that row.
                    urlParams.ShareDuration = LocationShareDuration.getByTitle(map.get("itemRadioText").toString());
                    ViewUtils.selectRadioButton(adapter, arg2);
                }
            });

            new AlertDialog.Builder(mContext).setTitle("短消息内容设置").setView(view)
                    .setPositiveButton("生成短消息", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty message means the address has not been resolved yet, so no
                            // request is made and the user is asked to wait.
                            if (!"".equals(messageContent)) {
                                // 当有连续时长时为连续位置追踪
                                if (urlParams.ShareDuration != LocationShareDuration.Once) {
                                    model.setUrlType(ShortUrlType.DeviceTrack);
                                }
                                // Only device shares pass the location and options, so only they
                                // encode coordinates and trigger the upload broadcast.
                                ShortUrlPostTask postTask = new ShortUrlPostTask(messageContent, model, location,
                                        urlParams);
                                postTask.execute();
                            } else {
                                Toast.makeText(mContext, "请等待解析地址", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            break;
        case PoiLocation:
        case PoiCategory:
        case Route:
            // Starts true to match the "include description" checkbox that is ticked below.
            urlParams.AddressInSms = true;
            // 短信内容设置
            View poiView = LayoutInflater.from(mContext).inflate(R.layout.sms_poi, null);
            // 短链URL过期时间 选择面板
            gvTimeSpanOrOther = (GridView) poiView.findViewById(R.id.grid_times);
            // 高级选项选择面板
            gvAdvancedOrOther = (GridView) poiView.findViewById(R.id.grid_sendRemark);
            // 时效
            adapter1 = ViewUtils.getRadioButtonAdapter(mContext, R.drawable.btn_radio_off, mShortUrlTimeSpanTitles);
            // 高级
            adapter2 = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off, new String[] { "短消息包含描述" },
                    mContext);
            // 高级默认选择“短消息包含描述”
            ViewUtils.changeButtonCheckState(adapter2, 0, true);

            // Final copy so the anonymous listener can capture the advanced grid.
            final View targetView = gvAdvancedOrOther;
            // textview添加事件，控制“高级选项”显示与隐藏
            poiView.findViewById(R.id.txt_advanced).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.onViewToggleClick(targetView, v);
                }
            });
            // 发送短信
            if (action == Action.SMS) {
                new AlertDialog.Builder(mContext)
                        .setTitle("短消息内容设置")
                        .setView(poiView)
                        .setPositiveButton("生成短消息", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 若地址为null，或者为""空，则不添加地址数据
                                String sendContext = messageContent
                                        + (model.getAddress() == null || "".equals(model.getAddress()) ? "" : "，"
                                                + model.getAddress());

                                if (urlParams.AddressInSms && remark != null && !"".equals(remark)) {
                                    sendContext += "，" + remark;
                                }
                                // 是路线时不拼接地址和描述
                                if (model.getUrlType() == ShortUrlType.Route) {
                                    sendContext = messageContent;
                                }
                                // No location and no options, so the URL parameters are just the
                                // random code and nothing is broadcast.
                                ShortUrlPostTask postTask = new ShortUrlPostTask(sendContext, model, null, null);
                                postTask.execute();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                // 生成一次短链接，忽略选项参数
                String sendContext = messageContent
                        + (model.getAddress() == null || "".equals(model.getAddress()) ? "" : "，" + model.getAddress())
                        + (remark == null || "".equals(remark) ? "" : "，" + remark + " ");
                // 省略号
                if (sendContext.length() > 100) {
                    sendContext = sendContext.substring(0, 96) + "... ";
                }
                ShortUrlPostTask postTask = new ShortUrlPostTask(sendContext, model, null, null);
                postTask.execute();
            }
            break;
        default:
            break;
        }

        // 链接URL时效
        if (gvTimeSpanOrOther != null && adapter1 != null) {
            gvTimeSpanOrOther.setAdapter(adapter1);
            // 默认选择第3项
            ViewUtils.changeButtonCheckState(adapter1, 2, true);
            gvTimeSpanOrOther.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    BaseAdapter adapter = (BaseAdapter) arg0.getAdapter();
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(arg2);
                    // Writes the chosen span straight onto the shared model, so it takes effect
                    // for the post started by the positive button.
                    ShortUrlTimeSpan timeSpan = ShortUrlTimeSpan.getByTitle(map.get("itemRadioText").toString());
                    model.setShareTimeSpan(timeSpan);
                    ViewUtils.selectRadioButton(adapter, arg2);
                }
            });
        }

        // 其他选项
        if (gvAdvancedOrOther != null && adapter2 != null) {
            gvAdvancedOrOther.setAdapter(adapter2);
            gvAdvancedOrOther.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // For a single place the checkbox means "include the description"; for every
                    // other type it means "hide from followers", so IsShare is its inverse. Either
                    // value is also pushed to UpMapActivity when that is the context.
                    SimpleAdapter adapter = (SimpleAdapter) arg0.getAdapter();
                    // 判断是否是位置分享
                    if (model.getUrlType() == ShortUrlType.PoiLocation) {
                        // 是否包含地址
                        urlParams.AddressInSms = ViewUtils.selectedCheckBox(adapter, arg2);
                        if (mContext instanceof UpMapActivity) {
                            ((UpMapActivity) mContext).setIsShare(urlParams.AddressInSms);
                        }
                    } else {
                        // 是否分享数据给关注者
                        urlParams.IsShare = !ViewUtils.selectedCheckBox(adapter, arg2);
                        if (mContext instanceof UpMapActivity) {
                            ((UpMapActivity) mContext).setIsShare(urlParams.IsShare);
                        }
                    }
                }
            });
        }
    }

    /**
     * 显示分享信息对话框
     * 
     * @param msgContext
     *            分享消息内容
     */
    private void showMsgDialog(final String msgContext) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.shorturlinfo, null);
        final EditText msgText = (EditText) view.findViewById(R.id.txt_message);
        msgText.setText(msgContext);
        new AlertDialog.Builder(mContext).setTitle("短消息分享").setView(view)
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // copyText reports success or failure, and a failure asks the user to copy
                        // by hand.
                        if (UtilTools.copyText(msgContext, mContext)) {
                            Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "复制失败，请手工复制", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNeutralButton("发送短信", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtils.sendSms(mContext, msgContext);
                    }
                }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Rewrites the SMS text into first person for a microblog post: everything up to and including
     * the first "你" is replaced by "我", so "[Tom]给你分享的路线：X" becomes "我分享的路线：X". The text must
     * contain a full-width "（", which the source note always adds; otherwise the insert below
     * throws.
     */
    private void shareWeiBoDialog(final String msgContext, final String shortUrl, Action action) {
        // 以“我”替换“你”及其之前的文字
        StringBuilder sb = new StringBuilder("我" + msgContext.substring(msgContext.indexOf("你") + 1));

        // 我分享的地址点
        if (sb.indexOf("我分享的地址点") != -1) {
            sb.replace(sb.indexOf("我分享的地址点"), 7, "分享好地方");
        }
        // 去掉末尾的来源文字，并提示扫描二维码
        sb.insert(sb.lastIndexOf("（"), " 或用手机扫一扫 ");
        sb.delete(sb.lastIndexOf("（"), sb.length());

        View view = LayoutInflater.from(mContext).inflate(R.layout.shorturlinfo, null);
        final EditText msgText = (EditText) view.findViewById(R.id.txt_message);
        msgText.setText(sb.toString());
        msgText.setText(sb.toString());
        msgText.setText(sb.toString());
        msgText.setText(sb.toString());
        msgText.setText(sb.toString());
        msgText.setText(sb.toString());
        // 微博加二维码图片
        view.findViewById(R.id.weibo_qrcode_img).setVisibility(View.VISIBLE);
        final CheckBox uploadImgCheckBox = (CheckBox) view.findViewById(R.id.uploadImg);
        uploadImgCheckBox.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(mContext).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An AlertDialog button closes the dialog anyway, so an empty text only shows the
                // toast and the share is dropped.
                if (TextUtils.isEmpty(msgText.getText())) {
                    ViewUtils.toastShowShort(mContext, "内容必填");
                    return;
                }

                // The checkbox decides whether the place's first uploaded photo is joined to the
                // QR code; the edited text and the short link become params[0] and params[1].
                ShareWeiBoTask shareWeiBoTask = new ShareWeiBoTask(uploadImgCheckBox.isChecked());
                shareWeiBoTask.execute(msgText.getText().toString(), shortUrl);
            }
        }).setNegativeButton(android.R.string.cancel, null).setTitle(action.getTitle() + "分享").setView(view).show();
    }

    /**
     * Builds the image to post, saves it to the app's external folder and posts it with the text.
     * Results reach the user through the handler, and a failed save through onPostExecute.
     */
    private class ShareWeiBoTask extends AsyncTask<String, Integer, Boolean> {

        private boolean addFirstUploadImg;

        public ShareWeiBoTask(boolean addFirstUploadImg) {
            this.addFirstUploadImg = addFirstUploadImg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progress dialog; the handler or onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(mContext, null, action.getTitle() + "分享中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Bitmap montagedBitmap = null;
            Bitmap qr = getFirstUploadImg();
            // The QR side is 70% of the screen width, truncated by the int compound assignment:
            // 1080 pixels gives 756 and 720 gives 504.
            int width = ViewUtils.getDisplayMetrics((Activity) mContext).widthPixels;
            width *= 0.7;
            Bitmap qrCodeImage = ZXingHelper.genQrCodeBitmap(params[1], width, width, null, "地图二维码");
            // With a photo the two bitmaps are joined by montageBitmap; without one the QR code
            // alone is posted.
            if (qr != null) {
                montagedBitmap = ImageUtil.montageBitmap(qr, qrCodeImage);
            } else {
                montagedBitmap = qrCodeImage;
            }
            // Without an SD card nothing is posted and true is returned, so no failure toast
            // appears.
            if (UtilTools.existSDCard()) {
                // The path is fixed, so each share overwrites the previous cached image.
                String filepath = UtilTools.getAppExternalPath() + "QRCodeCache/shoreWeiboQRcode.jpg";
                boolean success = ImageUtil.saveBitmap(montagedBitmap, filepath);
                if (!success) {
                    return false;
                }
                // Only the four microblog actions post; an SMS action saves the image and stops.
                if (action == Action.SINA_POI || action == Action.SINA_ROUTE) {
                    shareSina(filepath, params);
                } else if (action == Action.TENCENT_POI || action == Action.TENCENT_ROUTE) {
                    shareTencent(filepath, params);
                }

            }

            return true;
        }

        /**
         * Returns null when the checkbox was off, the place has no photos, or any step throws;
         * otherwise it downloads and decodes the first photo from the data server. It runs inside
         * doInBackground, so the blocking network read stays off the UI thread.
         */
        private Bitmap getFirstUploadImg() {
            Bitmap bm = null;
            if (!addFirstUploadImg) {
                return null;
            }
            try {
                String strUrl;
                // These values come from the enum constant, so the caller must set them on it
                // before the share starts.
                int relevanceId = action.getRelevanceId();
                int relevanceType = action.getRelevanceType();
                List<MPoiUploadImg> poiUploadImgs = RemoteDataHelper.getPoiPhotos(mContext, relevanceId, relevanceType);
                if (poiUploadImgs != null && poiUploadImgs.isEmpty()) {
                    return null;
                }
                strUrl = HostServer.getDevelopDataserver() + poiUploadImgs.get(0).getPath();
                URL url = new URL(strUrl);
                URLConnection conn;

                conn = url.openConnection();
                conn.connect();
                InputStream is;
                is = conn.getInputStream();
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                bm = null;
            }
            return bm;
        }

        /**
         * Posts text and picture in one blocking call and turns the reply into a toast text: an
         * empty reply, an exception or an unlisted errcode keeps the failure text, and errcode 0
         * means success. The cached picture is not deleted here.
         */
        public void shareTencent(String filepath, String... params) {
            String msg = "分享失败";
            TAPI tAPI = new TAPI("2.a");
            String picPath = filepath;
            try {
                String r = tAPI.addPic(GlobalPreferences.WEIBO_TENCENT_OAUTH, "json", params[0],
                        GlobalPreferences.WEIBO_TENCENT_OAUTH.getClientIP(), picPath);
                if (r == null || "".equals(r)) {
                    msg += "，已有相同的微博";
                } else {
                    JSONObject obj = new JSONObject(r);
                    int errcode = obj.getInt("errcode");
                    switch (errcode) {
                    case 0:
                        msg = "分享成功";
                        break;
                    case 1:
                        msg = "调用接口时所填写的clientip错误，必须为用户侧真实ip，不能为内网ip、以127及255开头的ip";
                        break;
                    case 2:
                        msg = "微博内容超出长度限制或为空，建议缩减要发表内容";
                        break;
                    case 3:
                        msg = "格式错误、用户无效（非微博用户）等，请确定用户是否是微博用户";
                        break;
                    case 4:
                        msg = "有过多脏话，请认真检查content内容";
                        break;
                    case 5:
                        msg = "禁止访问，如城市，uin黑名单限制等";
                        break;
                    case 9:
                        msg = "包含垃圾信息：广告，恶意链接、黑名单号码等，请认真检查";
                        break;
                    case 10:
                        msg = "发表太快，被频率限制，请控制发表频率";
                        break;
                    case 11:
                        msg = "源消息审核中";
                        break;
                    case 13:
                        msg = "重复发表，请不要连续发表重复内容";
                        break;
                    default:
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The connection is closed and the result posted even when the call or JSON parsing
            // threw.
            tAPI.shutdownConnection();
            Message message = new Message();
            message.obj = msg;
            // Sent from the background thread; the handler shows the toast on its own thread.
            handler.sendMessage(message);
        }

        /**
         * Uploads asynchronously through the SDK listener. Every callback deletes the cached
         * picture and posts a toast text, so the toast can arrive after onPostExecute has already
         * closed the progress dialog.
         */
        public void shareSina(final String filepath, String... params) {
            StatusesAPI statusesAPI = new StatusesAPI(GlobalPreferences.WEIBO_SINA_OAUTH);
            // 分享结束后删除缓存的图片
            statusesAPI.upload(params[0], filepath, null, null, new RequestListener() {

                @Override
                public void onIOException(IOException arg0) {
                    // 删除二维码图片
                    FileUtils.deleteFile(filepath);
                    Message message = new Message();
                    message.obj = "分享异常";
                    handler.sendMessage(message);
                }

                @Override
                public void onError(WeiboException arg0) {
                    // 删除二维码图片
                    FileUtils.deleteFile(filepath);
                    // The exception message is parsed as JSON for error_code; unparseable messages
                    // and unlisted codes keep the generic failure text.
                    String msg = "分享失败";
                    try {
                        JSONObject json = new JSONObject(arg0.getMessage());
                        switch (json.getInt("error_code")) {
                        case 21321:
                            msg = "未审核的应用使用人数超过限制";
                            break;
                        case 20006:
                            msg = "图片太大";
                            break;
                        case 20007:
                            msg = "请确保使用multpart上传了图片";
                            break;
                        case 20008:
                            msg = "内容为空";
                            break;
                        case 20009:
                            msg = "id列表太长了";
                            break;
                        case 20012:
                            msg = "输入文字太长，请确认不超过140个字符";
                            break;
                        case 20013:
                            msg = "输入文字太长，请确认不超过300个字符";
                            break;
                        case 20014:
                            msg = "传入参数有误，请再调用一次";
                            break;
                        case 20016:
                            msg = "发微博太多啦，休息一会儿吧";
                            break;
                        case 20017:
                            msg = "你刚刚已经发送过相似内容了哦，先休息一会吧";
                            break;
                        case 20019:
                            msg = "不要太贪心哦，发一次就够啦";
                            break;
                        case 20023:
                            msg = "很抱歉，此功能暂时无法使用，如需帮助请联系@微博客服 或者致电客服电话400 690 0000";
                            break;
                        case 20031:
                            msg = "需要弹出验证码";
                            break;
                        case 20032:
                            msg = "微博发布成功。目前服务器数据同步可能会有延迟，请耐心等待1-2分钟。谢谢";
                            break;
                        case 20033:
                            msg = "登陆状态异常";
                            break;
                        case 20038:
                            msg = "您刚才已经发过相似的内容啦，建议您第二天再尝试！";
                            break;
                        case 20044:
                            msg = "可发表，但是需要弹出蒙层";
                            break;
                        case 20045:
                            msg = "不可发表，需要弹出蒙层";
                            break;
                        default:
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Message message = new Message();
                    message.obj = msg;
                    handler.sendMessage(message);
                }

                @Override
                public void onComplete(String arg0) {
                    // 删除二维码图片
                    FileUtils.deleteFile(filepath);
                    Message message = new Message();
                    message.obj = "分享成功";
                    handler.sendMessage(message);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // 若二维码生成失败，则提示
            if (!result) {
                ViewUtils.toastShowShort(mContext, "二维码获取失败");
            }
        }
    }

    /**
     * Bound to the Looper of the thread that built this object; each message's obj is the toast
     * text, and any open progress dialog is closed first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            ViewUtils.toastShowShort(mContext, msg.obj.toString());
        }
    };

    /**
     * id and title are fixed, while relevanceId and relevanceType are mutable state on the shared
     * constants. They persist across uses and must be set before a share that adds the first
     * uploaded photo. The title is shown in the dialog caption and the progress text.
     */
    public enum Action {
        SMS(0, "短信"),

        SINA_POI(100, "新浪微博"), SINA_ROUTE(101, "新浪微博"),

        TENCENT_POI(200, "腾讯微博"), TENCENT_ROUTE(201, "腾讯微博");

        private int id;
        private int relevanceId;
        private int relevanceType;
        private String title;

        Action(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getRelevanceId() {
            return relevanceId;
        }

        public void setRelevanceId(int relevanceId) {
            this.relevanceId = relevanceId;
        }

        public int getRelevanceType() {
            return relevanceType;
        }

        public void setRelevanceType(int relevanceType) {
            this.relevanceType = relevanceType;
        }
    }

}
