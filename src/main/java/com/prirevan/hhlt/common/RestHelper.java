package com.prirevan.hhlt.common;

import android.content.Context;
import android.util.Log;

import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.rest.HostServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous HTTP calls to the REST host. Each request is tried once, then retried up to
 * MAX_RETRY_COUNT more times, and both request methods are synchronized on the instance.
 */
public class RestHelper {
	private static final int HTTP_TIMEOUT = 5000;
	private BasicHttpParams mHttpParams;
	private static final int MAX_RETRY_COUNT = 10;
	private Context mContext;

	/**
	 * RestHelper
	 * 
	 * @param context
	 */
	public RestHelper(Context context) {
		mContext = context;
	}

	/**
	 * get result int value from json result value
	 * 
	 * @param jsonResult
	 *            json string result
	 * @return int value
	 */
	public static int getJsonIntResult(String jsonResult) {
		// Returns 0 for null or empty input, JSON that fails to parse, or a missing or non-numeric
		// "Result", so a real result of 0 looks the same as a failure.
		int result = 0;
		if (!UtilTools.isNullOrEmpty(jsonResult)) {
			try {
				JSONObject json = new JSONObject(jsonResult);
				result = json.optInt("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * get result string value from json result value
	 * 
	 * @param jsonResult
	 *            json string result
	 * @return string value
	 */
	public static String getJsonStringResult(String jsonResult) {
		// Returns null for null, empty or unparseable input. optString gives "" when "Result" is
		// absent.
		String result = null;
		if (!UtilTools.isNullOrEmpty(jsonResult)) {
			try {
				JSONObject json = new JSONObject(jsonResult);
				result = json.optString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * add key parameter to url
	 * 
	 * @param url
	 *            Rest Service Url
	 * @return Url with security key added
	 */
	private String addSecurityKey(String url) {
		// The key is added as the first query parameter, so serviceUrl must not already contain a
		// query string.
		return url + "?k=YOUR_SECURITY_KEY";
	}

	/**
	 * Create DefaultHttpClient Object
	 * 
	 * @return DefaultHttpClient Object
	 */
	private DefaultHttpClient getHttpClient() {
		// The params are built once and shared by every client. Each call gets a new client, and
		// the caller shuts down its connection manager.
		if (mHttpParams == null){
			mHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(mHttpParams, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(mHttpParams, HTTP_TIMEOUT);
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient(mHttpParams);
		return httpClient;
	}

	/**
	 * get get response data from rest service provider
	 * 
	 * @param serviceUrl
	 *            rest service url
	 * @return json string data
	 */
	public synchronized String getRestGetResult(final String serviceUrl) {
		// Returns null when there is no network, when the status is not 200, or when every attempt
		// throws.
		String result = null;

		if (!NetManager.isNetworkAvailable(mContext)) {
			return result;
		}

		// 重试
		int retryCount = 0;
		Exception exception = null;
		// Because of <=, there are up to MAX_RETRY_COUNT + 1 attempts: 11 when the limit is 10.
		while (retryCount <= MAX_RETRY_COUNT) {
			if (exception != null) {
				Log.i(mContext.getClass().getSimpleName(), "GET访问[" + serviceUrl
						+ "]出错重试第" + retryCount + "次");
			}

			HttpGet httpGet = null;
			DefaultHttpClient httpClient = getHttpClient();
			try {
				// Cleared on each attempt so that a failed attempt leaves nothing behind.
				result = null;
				String url = HostServer.getRestServiceUrl() + serviceUrl;
				url = addSecurityKey(url);

				httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity());
					// Removes carriage returns, so CRLF line endings become LF.
					result = result.replaceAll("\r", "");
				}
				httpClient.getConnectionManager().shutdown();
				// Any status, 200 or not, ends the loop. Only exceptions cause a retry.
				break;
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
				retryCount++;
				httpClient.getConnectionManager().shutdown();
				continue;
			}
		}

		// retryCount only passes the limit when every attempt threw.
		if (retryCount > MAX_RETRY_COUNT) {
			Log.e("GET请求[" + serviceUrl + "]出错重试超过最大次数："
					+ MAX_RETRY_COUNT, mContext.getClass().getSimpleName());
		}
		return result;
	}

	/**
	 * POST Upload Data To Rest Service
	 * 
	 * @param serviceUrl
	 *            serive address
	 * @param data
	 *            data which saved in byte array
	 * @return server side response data
	 */
	public synchronized String getRestPostResult(final String serviceUrl,
			byte[] data) {
		String result = null;
		int retryCount = 0;
		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;
		Exception exception = null;
		
		// Connect timeout is 5 s and read timeout is 10 s. Only an IOException causes a retry, and
		// a non-200 status ends the loop with an empty body.
		while (retryCount <= MAX_RETRY_COUNT) {
			if (exception !=null){
				Log.i(mContext.getClass().getSimpleName(), "POST上传[" + serviceUrl
						+ "]出错重试第" + retryCount + "次");
			}

			try {
				String url = HostServer.getRestServiceUrl() + serviceUrl;
				url = addSecurityKey(url);
				URL connUrl = new URL(url);

				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setConnectTimeout(HTTP_TIMEOUT);
				conn.setReadTimeout(HTTP_TIMEOUT*2);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);// do not cache rudundant data
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Content-Type", "text/plain");
				conn.connect();

				// send data
				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
				outStream.write(data);
				outStream.flush();
				outStream.close();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(in, "utf-8");
					BufferedReader reader = new BufferedReader(inputStreamReader);

					// readLine drops line terminators, so the lines of a multi-line body are
					// joined with no separator.
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					in.close();
					inputStreamReader.close();
					reader.close();
				}
				break;
			} catch (IOException e) {
				e.printStackTrace();
				exception = e;
				retryCount++;
				// Throws away any part of the body read by the failed attempt.
				sb=new StringBuilder();
				continue;
			} finally {
				// Runs after the successful attempt and after every failed one.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		if (retryCount > MAX_RETRY_COUNT) {
			Log.e("POST上传[" + serviceUrl + "]出错重试超过最大次数："
					+ MAX_RETRY_COUNT, mContext.getClass().getSimpleName());
		}
		// Gives "" rather than null when the status was not 200 or all attempts failed.
		if (sb != null) {
			result = sb.toString();
		}
		return result;
	}

	/**
	 * POST Upload Data To Rest Service,serialize object to json string,
	 * then send to server.
	 * 
	 * @param serviceUrl
	 *            serive address
	 * @param obj
	 *            object data
	 * @return server side response data
	 */
	public synchronized String getRestPostResult(String serviceUrl, Object obj) {
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		String jsonString = JsonHelper.toJSON(obj);
		return getRestPostResult(serviceUrl, jsonString.getBytes());
	}
}
