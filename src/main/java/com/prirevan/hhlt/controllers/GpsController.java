/*
 * Talks to the host server in two ways: JSON share requests over REST, and raw bytes over a TCP
 * socket to the net-center address. AddAllowGroup builds a device-share message from the signed-in
 * user, posts it and returns the parsed integer reply. SendGpsData opens a new channel into the
 * static socket field, which DisConnectToServer closes. Because the field is static, every
 * instance shares one channel reference, and each send replaces the previous one.
 */
package com.prirevan.hhlt.controllers;

import android.content.Context;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.rest.HostServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class GpsController {
	private Context mContext;
	/**
	 * Static, so it holds the channel most recently opened by any instance.
	 */
	private static SocketChannel mSocketChannel = null;
	private static InetSocketAddress mInetSocketAddress = null;

	public GpsController(Context context) {
		mContext = context;
	}

	/**
	 * userids is forwarded as a single string. The share window is fixed to FiveMinute and sent as
	 * its ordinal, so reordering that enum changes the value on the wire. An empty reply gives 0,
	 * and any Exception gives -3.
	 */
	public int AddAllowGroup(String userids, int deviceId, Context context) {
		int returnVal = 0;
		try {
			JSONObject obj = new JSONObject();
			obj.put("UserIds", userids);
			obj.put("RelatedId", deviceId);
			obj.put("SenderId", UserHelper.getUserInfo(context).getUserId());
			obj.put("SenderName", UserHelper.getUserInfo(context)
					.getUserNickName());
			obj.put("TimeSpanType",
					TerminalShareTimeType.FiveMinute.ordinal());
			obj.put("Type", MessageType.DeviceShare.getId());

			String jsonResult = new RestHelper(mContext).getRestPostResult(
					"UserService/" + "AddAllowGroup", obj.toString().getBytes());
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				returnVal = Integer.parseInt(jsonResult);
			}
		} catch (Exception e) {
			returnVal = -3;
		}
		return returnVal;
	}

	private static int SendGpsData(byte[] data) {
		int result = 0;
		try {
			mSocketChannel = SocketChannel.open();
			mInetSocketAddress = new InetSocketAddress(
					HostServer.getNetCenterIP(),
					HostServer.getNetCenterPort());
			// The connect runs while the channel is still blocking, so it completes before the
			// switch to non-blocking mode for the write.
			mSocketChannel.connect(mInetSocketAddress);
			mSocketChannel.configureBlocking(false);
			ByteBuffer buf = ByteBuffer.allocate(1024);
			ByteBuffer bytebuf = ByteBuffer.wrap(data);

			// result becomes 1 as soon as this write returns without an IOException, whatever byte
			// count it reports.
			mSocketChannel.write(bytebuf);
			((Buffer) bytebuf).flip();
			result = 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Closes the channel last opened by SendGpsData, if there is one. The field still holds the
	 * closed channel afterwards.
	 */
	public void DisConnectToServer(){
	  try {
		if (mSocketChannel != null) {
			mSocketChannel.close();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	}
}
