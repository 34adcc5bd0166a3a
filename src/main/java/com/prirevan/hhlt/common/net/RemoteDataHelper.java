/*
 * Fetches two kinds of remote data: a POI's uploaded photo list through the app's REST helper, and
 * a reverse-geocoded address for a map point through the geocoder URL. The geocoder call never
 * throws. It reports its outcome as an AddressResult whose ResultCode is one of the ADDRESS_*
 * constants, so callers branch on the code.
 */
package com.prirevan.hhlt.common.net;

import android.content.Context;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.rest.HostServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程数据访问帮助类
 */
public class RemoteDataHelper {
  /**
   * The defaults are an empty address and code 0, which equals ADDRESS_OK, so the success path
   * only fills AddresInfo.
   */
  public static class AddressResult {
    public String AddresInfo = "";
    public int    ResultCode = 0;
  }

  /**
   * 地址获取成功
   */
  public final static int ADDRESS_OK         = 0;
  /**
   * 地址查询失败
   */
  public final static int ADDRESS_FAILED     = 1;
  /**
   * 地址解析异常
   */
  public final static int ADDRESS_PARSE_ERROR = 2;
  /**
   * 远程网络连接异常
   */
  public final static int ADDRESS_NET_ERROR  = 3;
  /**
   * 本地网络连接未就绪
   */
  public final static int ADDRESS_NET_DISCONNECTED = 4;

  /** 获取POI点的图片列表 */
  public static List<MPoiUploadImg> getPoiPhotos(Context context, int poiId, int type) {
    // Stays null when the response is empty or cannot be parsed, so callers must handle null as
    // well as an empty list.
    List<MPoiUploadImg> imgs = null;
    RestHelper rh = new RestHelper(context);
    String json = rh.getRestGetResult("PoiUploadImgService/GetPoiUploadImgList/" + poiId + "/" + type);
    if (!UtilTools.isNullOrEmpty(json)) {
      try {
        imgs = JsonHelper.parseList(json, MPoiUploadImg.class);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return imgs;
  }

  /**
   * 通过百度地图API查询地址信息.
   */
  public static AddressResult getBMapGeoCoderAddress(Context context, GeoPoint point) {
    AddressResult result = new AddressResult();
    // Checked first, so an offline device gets ADDRESS_NET_DISCONNECTED without any connection
    // attempt.
    if (!NetManager.isNetworkAvailable(context)) {
      result.ResultCode = ADDRESS_NET_DISCONNECTED;
      return result;
    }
    StringBuilder sb = new StringBuilder();
    URL bmAddress;
    try {
      // Points hold integer millionths of a degree; for example a latitudeE6 of 39915000 becomes
      // 39.915 in the query.
      bmAddress = new URL(HostServer.getGeocoderUrl() + "?output=json&location=" + (double) point.getLatitudeE6() / 1e6 + "," + (double) point.getLongitudeE6() / 1e6);
      URLConnection bmAddressConnection = bmAddress.openConnection();
      InputStream inputStream = bmAddressConnection.getInputStream();
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

      String inputLine;
      while ((inputLine = bufferedReader.readLine()) != null)
        sb.append(inputLine);

      inputStream.close();
      inputStreamReader.close();
      bufferedReader.close();
    } catch (IOException e) {
      e.printStackTrace();
      // Setting the buffer to null marks the network failure, so the parse step below is skipped
      // and ADDRESS_NET_ERROR is kept.
      sb = null;
      result.ResultCode = ADDRESS_NET_ERROR;
    }
    if (sb != null) {
      String json = sb.toString();
      try {
        JSONObject jsonOuterObject = new JSONObject(json);
        // Only a status of OK counts as success; a missing status reads as an empty string and
        // gives ADDRESS_FAILED.
        if (jsonOuterObject.optString("status").equals("OK")) {
          JSONObject jsonInnerObject = jsonOuterObject.optJSONObject("result");
          result.AddresInfo = jsonInnerObject.optString("formatted_address");
        } else {
          result.ResultCode = ADDRESS_FAILED;
        }
      } catch (JSONException e) {
        e.printStackTrace();
        result.ResultCode = ADDRESS_PARSE_ERROR;
      }
    }
    return result;
  }
}
