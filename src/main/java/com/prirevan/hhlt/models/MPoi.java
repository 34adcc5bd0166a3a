/*
 * Holds one point of interest as a mutable bean: coordinates, name and address, creator and
 * concerner identities, sharing level and display flags, plus an optional nested list of further
 * MPoi objects. Most getters hand back fields unchanged. The exceptions normalise data:
 * getPoiAddress turns a missing address into an empty string, getPoiCount derives a count from the
 * nested list, and isCategory reads a sentinel category value. No setter validates its input, so
 * callers can set any mix of fields in any order.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.ShareSecurityLevel;

import java.io.Serializable;
import java.util.List;

/**
 * Default Java serialization needs every field value, including the nested list and the
 * ShareSecurityLevel value, to be Serializable when written, or writeObject throws
 * NotSerializableException. With no serialVersionUID declared, the stream id is computed from the
 * class shape, so adding or changing fields changes it.
 */
public class MPoi implements Serializable {
    /**
     * Three distinct codes; getPoiType returns the raw PoiType int, so matching it against these
     * constants is left to callers.
     */
    public static final int POI_TYPE_OWNED = 0;
    public static final int POI_TYPE_CONCERN = 1;
    public static final int POI_TYPE_QRCODE = 2;

    private int PoiId;
    private int PoiCategory;
    private double PoiLat;
    private double PoiLng;
    private String PoiName;
    private String PoiAddress;
    private int CreatorId;
    private String CreatorName;
    private int ConcernerId;
    private String ConcernerName;
    private String CreateTime;
    private String UserAvatar;
    private boolean IsPush;
    private boolean IsCustomAvatar;
    private String PoiDescription;
    private int PoiType;
    private boolean IsOpen;
    private int PoiCount;
    /**
     * Same type nested, so an MPoi can carry child MPoi entries; it is stored and returned by
     * reference, so edits made through getPoiList change this object's list.
     */
    private List<MPoi> PoiList;
    private int ConcernId;
    private ShareSecurityLevel ShareLevel;
    private boolean HasPhotos;

    public int getConcernerId() {
        return ConcernerId;
    }

    public String getConcernerName() {
        return ConcernerName;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public int getCreatorId() {
        return CreatorId;
    }

    public String getCreatorName() {
        return CreatorName;
    }

    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }

    public boolean getIsOpen() {
        return IsOpen;
    }

    public boolean getIsPush() {
        return IsPush;
    }

    public String getPoiAddress() {
        // Treats both Java null and the four-character text "null" as no address: a stored "null"
        // returns "", while "12 Main St" is returned unchanged, so callers can concatenate the
        // result without a null check.
        if (PoiAddress == null || PoiAddress.equals("null")) {
            return "";
        }
        return PoiAddress;
    }

    public int getPoiCategory() {
        return PoiCategory;
    }

    public int getPoiCount() {
        // Any count that is not positive counts as unset: PoiCount 5 returns 5 whatever the list
        // holds; PoiCount 0 or -2 with a three-element list returns 3; with no list it returns 0.
        return PoiCount > 0 ? PoiCount : PoiList == null ? 0 : PoiList.size();  // Falls back to the list size when no count is set.
    }

    public String getPoiDescription() {
        return PoiDescription;
    }

    public int getPoiId() {
        return PoiId;
    }

    public double getPoiLat() {
        return PoiLat;
    }

    public double getPoiLng() {
        return PoiLng;
    }

    public String getPoiName() {
        return PoiName;
    }

    public int getPoiType() {
        return PoiType;
    }

    public ShareSecurityLevel getShareLevel() {
        return ShareLevel;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setConcernerId(int concernerId) {
        ConcernerId = concernerId;
    }

    public void setConcernerName(String concernerName) {
        ConcernerName = concernerName;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public void setCreatorId(int creatorId) {
        CreatorId = creatorId;
    }

    public void setCreatorName(String creatorName) {
        CreatorName = creatorName;
    }

    public void setIsCustomAvatar(boolean isCustomAvatar) {
        IsCustomAvatar = isCustomAvatar;
    }

    public void setIsOpen(boolean isOpen) {
        IsOpen = isOpen;
    }

    public void setIsPush(boolean isPush) {
        IsPush = isPush;
    }

    public void setPoiAddress(String poiAddress) {
        PoiAddress = poiAddress;
    }

    public void setPoiCategory(int poiCategory) {
        PoiCategory = poiCategory;
    }

    public void setPoiCount(int poiCount) {
        PoiCount = poiCount;
    }

    public void setPoiDescription(String poiDescription) {
        PoiDescription = poiDescription;
    }

    public void setPoiId(int poiId) {
        PoiId = poiId;
    }

    public void setPoiLat(double poiLat) {
        PoiLat = poiLat;
    }

    public void setPoiLng(double poiLng) {
        PoiLng = poiLng;
    }

    public void setPoiName(String poiName) {
        PoiName = poiName;
    }

    public void setPoiType(int poiType) {
        PoiType = poiType;
    }

    public void setShareLevel(ShareSecurityLevel shareLevel) {
        ShareLevel = shareLevel;
    }

    public void setUserAvatar(String userAvatar) {
        UserAvatar = userAvatar;
    }

    public boolean getHasPhotos() {
        return HasPhotos;
    }

    public void setHasPhotos(boolean hasPhotos) {
        HasPhotos = hasPhotos;
    }

    public boolean isCategory() {
        // Only the exact value -1 matches; a new object has PoiCategory 0, so it is not a category
        // until setPoiCategory(-1) is called.
        return PoiCategory == -1;
    }

    public List<MPoi> getPoiList() {
        return PoiList;
    }

    public void setPoiList(List<MPoi> poiList) {
        PoiList = poiList;
    }

    public int getConcernId() {
        return ConcernId;
    }

    public void setConcernId(int concernId) {
        ConcernId = concernId;
    }
}
