/*
 * Serializable message record holding id, MessageType, title, content, send time and read flag,
 * plus receiver, related object, an optional share time span with begin and end dates, and a redo
 * flag. Receiver, related id, time span, dates and Redo have only setters, while id, title,
 * content and send time have only getters.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.TerminalShareTimeType;

import java.io.Serializable;

/** 消息
 */

public class MMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private int MessageId;
    public int getMessageId() {
        return MessageId;
    }

    private MessageType Type;
    public MessageType getType() {
        return Type;
    }
    public void setType(MessageType value) {
        Type = value;
    }

    private String Title;
    public String getTitle() {
        return Title;
    }

    private String Content;
    public String getContent() {
        return Content;
    }

    private String SendTime;
    public String getSendTime() {
        return SendTime;
    }

    /**
     * Type and IsRead are the only fields with both a getter and a setter, so a shown message can
     * be marked read in place.
     */
    private boolean IsRead;
    public boolean getIsRead() {
        return IsRead;
    }
    public void setIsRead(boolean value) {
        IsRead = value;
    }

    private int ReceiverId;
    public void setReceiverId(int value) {
        ReceiverId = value;
    }

    private String ReceiverName;
    public void setReceiverName(String value) {
        ReceiverName = value;
    }

    private int RelatedId;    // 相关对象编号（设备等）
    public void setRelatedId(int value) {
        RelatedId = value;
    }

    private TerminalShareTimeType TimeSpanType;
    public void setTimeSpanType(TerminalShareTimeType value) {
        TimeSpanType = value;
    }

    private String BeginDate;    // 指定时间段的开始
    public void setBeginDate(String value) {
        BeginDate = value;
    }

    private String EndDate;    // 指定时间段的结束
    public void setEndDate(String value) {
        EndDate = value;
    }

    private boolean Redo;    // 是否重新申请
    public void setRedo(boolean value) {
        Redo = value;
    }
}
