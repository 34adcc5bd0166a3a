/*
 * Records one concern relation: which user (the concerner) follows which point of interest made by
 * which creator, and when, with avatar and push flags and an optional embedded MPoi. All members
 * are plain field accessors with no checks.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MPoiConcern implements Serializable {

    private int ConcernId;		 	//	int 	关注Id
    private int ConcernerId;		//	int 	关注方Id
    private int CreatorId; 	    //  int		创建方Id
    /**
     * Kept separately from the embedded Poi; setPoi does not update this id, so the two can
     * disagree unless callers set both.
     */
    private int PoiId; 			 	//	int 	关注位置Id
    private String ConcernerName;	//	string	关注方昵称
    private String CreatorName;	    //	string	创建方昵称
    private String ConcernTime;		//	string	关注时间
    private String UserAvatar;      //  string  用户头像
    private boolean IsPush;
    private boolean IsCustomAvatar;
    /**
     * May be null, as after the no-argument constructor, so callers reading nested fields through
     * getPoi must check for that first.
     */
    private MPoi Poi;

    /**
     * Leaves every id at 0, every flag false and every reference null until the setters fill them.
     */
    public MPoiConcern() {
    }


    public int getConcernId() {
        return ConcernId;
    }

    public void setConcernId(int concernId) {
        ConcernId = concernId;
    }

    public int getConcernerId() {
        return ConcernerId;
    }

    public void setConcernerId(int concernerId) {
        ConcernerId = concernerId;
    }

    public int getCreatorId() {
        return CreatorId;
    }

    public void setCreatorId(int creatorId) {
        CreatorId = creatorId;
    }

    public int getPoiId() {
        return PoiId;
    }

    public void setPoiId(int poiId) {
        PoiId = poiId;
    }

    public String getConcernerName() {
        return ConcernerName;
    }

    public void setConcernerName(String concernerName) {
        ConcernerName = concernerName;
    }

    public String getCreatorName() {
        return CreatorName;
    }

    public void setCreatorName(String creatorName) {
        CreatorName = creatorName;
    }

    public String getConcernTime() {
        return ConcernTime;
    }

    public void setConcernTime(String concernTime) {
        ConcernTime = concernTime;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        UserAvatar = userAvatar;
    }

    public boolean getIsPush() {
        return IsPush;
    }

    public void setIsPush(boolean isPush) {
        IsPush = isPush;
    }

    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }

    public void setIsCustomAvatar(boolean isCustomAvatar) {
        IsCustomAvatar = isCustomAvatar;
    }

    public MPoi getPoi() {
        return Poi;
    }

    public void setPoi(MPoi poi) {
        Poi = poi;
    }
}
