/*
 * Describes one application of an enclosure to a terminal as a serializable bean. It holds the
 * enclosure and terminal ids, who created and who initiated it, a cross mode, an active period,
 * and a state code. It also holds the notification settings: the message-sent flag and time, an
 * SMS flag, receiver ids and phones, and a message template. Beyond the accessors, getValidityText
 * turns State, IsValid, IsSentMsg and MsgSentTime into a short Chinese status label, so those four
 * fields must be set first for the label to match. AppTimeSpanAbbr is a separate string that this
 * class does not derive from AppTimeSpan.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.EnclosureAppTimeSpan;

import java.io.Serializable;

/** 围栏应用信息
 */

public class MEnclosureApps implements Serializable {
    private int AppId;
    public int getAppId() {
        return AppId;
    }
    public void setAppId(int value) {
        AppId = value;
    }

    private int EnclosureId;
    public int getEnclosureId() {
        return EnclosureId;
    }
    public void setEnclosureId(int value) {
        EnclosureId = value;
    }

    private int TerminalId;
    public int getTerminalId() {
        return TerminalId;
    }
    public void setTerminalId(int value) {
        TerminalId = value;
    }

    private int CreatorId;
    public int getCreatorId() {
        return CreatorId;
    }
    public void setCreatorId(int value) {
        CreatorId = value;
    }

    private int CrossMode;
    public int getCrossMode() {
        return CrossMode;
    }
    public void setCrossMode(int value) {
        CrossMode = value;
    }

    private boolean ExcludeBaseStation;
    public boolean getExcludeBaseStation() {
        return ExcludeBaseStation;
    }
    public void setExcludeBaseStation(boolean value) {
        ExcludeBaseStation = value;
    }

    private boolean IsSentMsg;
    public boolean getIsSentMsg() {
        return IsSentMsg;
    }
    public void setIsSentMsg(boolean value) {
        IsSentMsg = value;
    }

    /**
     * Holds ids as a single string; this class neither splits nor checks them, and the same is
     * true of ApplicantIds and ReceiverPhones.
     */
    private String ReceiverIds;
    public String getReceiverIds() {
        return ReceiverIds;
    }
    public void setReceiverIds(String value) {
        ReceiverIds = value;
    }

    private String BeginTime;
    public String getBeginTime() {
        return BeginTime;
    }
    public void setBeginTime(String value) {
        BeginTime = value;
    }

    private String EndTime;
    public String getEndTime() {
        return EndTime;
    }
    public void setEndTime(String value) {
        EndTime = value;
    }

    private String CreateTime;
    public String getCreateTime() {
        return CreateTime;
    }
    public void setCreateTime(String value) {
        CreateTime = value;
    }

    private String MsgSentTime;
    public String getMsgSentTime() {
        return MsgSentTime;
    }
    public void setMsgSentTime(String value) {
        MsgSentTime = value;
    }

    private boolean SendSms;
    public boolean getSendSms() {
        return SendSms;
    }
    public void setSendSms(boolean value) {
        SendSms = value;
    }

    private String ReceiverPhones;
    public String getReceiverPhones() {
        return ReceiverPhones;
    }
    public void setReceiverPhones(String value) {
        ReceiverPhones = value;
    }

    private String MessageTemplate;
    public String getMessageTemplate() {
        return MessageTemplate;
    }
    public void setMessageTemplate(String value) {
        MessageTemplate = value;
    }


    private int State;
    /** 状态值：0、1 进行中，2 暂停
     */
    public int getState() {
        return State;
    }
    public void setState(int value) {
        State = value;
    }

    private String AppName;
    public String getAppName() {
        return AppName;
    }
    public void setAppName(String value) {
        AppName = value;
    }

    private boolean InitiatorIsTerminal;
    public boolean getInitiatorIsTerminal() {
        return InitiatorIsTerminal;
    }
    public void setInitiatorIsTerminal(boolean value) {
        InitiatorIsTerminal = value;
    }

    private boolean IsValid;
    public boolean getIsValid() {
        return IsValid;
    }
    public void setIsValid(boolean value) {
        IsValid = value;
    }


    private String AppTimeSpanAbbr;
    public String getAppTimeSpanAbbr() {
        return AppTimeSpanAbbr;
    }
    public void setAppTimeSpanAbbr(String value) {
        AppTimeSpanAbbr = value;
    }

    private String ApplicantIds;
    public String getApplicantIds() {
        return ApplicantIds;
    }
    public void setApplicantIds(String value) {
        ApplicantIds = value;
    }


    private EnclosureAppTimeSpan AppTimeSpan;
    public EnclosureAppTimeSpan getAppTimeSpan() {
        return AppTimeSpan;
    }
    public void setAppTimeSpan(EnclosureAppTimeSpan value) {
        AppTimeSpan = value;
    }

    private int InitiatorId;
    public int getInitiatorId() {
        return InitiatorId;
    }
    public void setInitiatorId(int value) {
        InitiatorId = value;
    }

    private String EnclosureName;
    public String getEnclosureName() {
        return EnclosureName;
    }
    public void setEnclosureName(String value) {
        EnclosureName = value;
    }

    private String TerminalName;
    public String getTerminalName() {
        return TerminalName;
    }
    public void setTerminalName(String value) {
        TerminalName = value;
    }

    private String AppAvatar;
    public String getAppAvatar() {
        return AppAvatar;
    }
    public void setAppAvatar(String value) {
        AppAvatar = value;
    }

    private int AppAvatarType;
    public int getAppAvatarType() {
        return AppAvatarType;
    }
    public void setAppAvatarType(int value) {
        AppAvatarType = value;
    }

    /**
     * Builds the label in a StringBuilder and returns it. Because the switch has no default
     * branch, any State other than 0, 1 or 2 returns an empty string.
     */
    public String getValidityText(){
        StringBuilder stringBuilder = new StringBuilder();

        switch (this.getState()){
            case 0:
            case 1:
                // For State 0 or 1 the checks run in order, so IsValid wins: an application that
                // is valid and has also sent its message still reads as monitoring. Only when
                // IsValid is false does IsSentMsg choose between the completed label and the
                // expired label.
                if(this.getIsValid()){
                    stringBuilder.append("监控中");
                }else if(this.getIsSentMsg()){
                    stringBuilder.append("监控完成");
                    // Appends the trigger time only when UtilTools.isNullOrEmpty rejects
                    // MsgSentTime. For example, State 1, IsValid false, IsSentMsg true and a
                    // non-empty MsgSentTime T give the completed label, a full-width comma, the
                    // word for triggered and then T. With an empty MsgSentTime, only the completed
                    // label is returned.
                    if(!UtilTools.isNullOrEmpty(this.getMsgSentTime())){
                        stringBuilder.append("，触发于 "+this.getMsgSentTime());
                    }
                }else{
                    stringBuilder.append("监控过期");
                }
                break;
            // State 2 gives the paused label no matter what IsValid or IsSentMsg hold.
            case 2:
                stringBuilder.append("监控暂停");
                break;
        }
        return  stringBuilder.toString();
    }
}
