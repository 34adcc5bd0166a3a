/*
 * Three send actions, whose ordinals PUT 0, ADD 1 and REPUT 2 go to the server.
 */
package com.prirevan.hhlt.data;

/**
 * 发送动作。序号作为 "Action" 发送到服务器（PoiService/AddPoiConcernOrShare 中 1 为关注）
 */
public enum SendAction {
	PUT, // 分享
	ADD, // 申请关注
	REPUT; // 重新申请（修改关注）
}
