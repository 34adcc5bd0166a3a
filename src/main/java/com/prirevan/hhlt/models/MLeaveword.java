/*
 * Holds one message as a serializable bean: its id, a contact way, the content, the user who left
 * it, and its time as a string. It stores exactly what the setters receive and checks nothing.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 留言 Model
 */

public class MLeaveword implements Serializable {

    /**
     * Does nothing, so the id stays 0 and every string stays null until its setter runs.
     */
    public MLeaveword() {
    }

    private int LeavewordId;
    public int getLeavewordId() {
        return LeavewordId;
    }
    public void setLeavewordId(int value) {
        LeavewordId = value;
    }

    private String ContactWay;    // 留言联系方式
    public String getContactWay() {
        return ContactWay;
    }

    public void setContactWay(String value) {
        ContactWay = value;
    }


    private String Content;
    public String getContent() {
        return Content;
    }
    public void setContent(String value) {
        Content = value;
    }


    private String LeavewordUser;    // 留言用户
    public String getLeavewordUser() {
        return LeavewordUser;
    }

    public void setLeavewordUser(String value) {
        LeavewordUser = value;
    }


    private String LeavewordTime;
    public String getLeavewordTime() {
        return LeavewordTime;
    }
    public void setLeavewordTime(String value) {
        LeavewordTime = value;
    }
}
