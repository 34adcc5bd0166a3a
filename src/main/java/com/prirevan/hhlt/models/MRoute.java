/*
 * Describes one route: ids, name, creator, total distance, start and end names, sharing level,
 * coordinate and track data as raw strings, a description, its markers, and flags for images,
 * ownership and QR-code origin. Each accessor reads or writes one field directly with no parsing
 * or checks, so the formats of Coordinates and OriginTrackInfo are interpreted elsewhere.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.ShareSecurityLevel;

import java.io.Serializable;
import java.util.List;

/**
 * Default Java serialization needs the ShareSecurityLevel value and the RouteMarkers list to be
 * serializable too, and MPoiMarker is. With no serialVersionUID, the stream id follows the class
 * shape.
 */
public class MRoute implements Serializable {

    private int RouteId;
    private int CreatorId;
    /**
     * An int of metres, so 12.5 km is stored as 12500 and fractions of a metre cannot be held.
     */
    private int TotalDistance;      //  路线总距离。单位为：米。
    private String RouteName;       //  路线名称。
    private String CreatorName;     //  创建方昵称。
    private String UserAvatar;
    private String OriginName;      //  起点名称。
    private String DestinationName; //  终点名称。
    private boolean IsCustomAvatar;
    private boolean Img;            //  true:该路线存在图片；false：该路线不存在图片
    private ShareSecurityLevel ShareLevel;  //  共享权限。
    private String Coordinates;     //  路线坐标。表示路线走向的坐标集，以特定字符串形式表示。
    private String Description;     //  路线描述。
    private String OriginTrackInfo; //  轨迹路线起始路段坐标信息
    private String CreateTime;      //  创建时间。
    /**
     * Stored as received; the class never compares CreatorId with a current user to work it out.
     */
    private boolean IsOwned; //判断是否是自己创建

    /**
     * Null until set; returned by reference, so changes made through the getter alter this route.
     */
    private List<MPoiMarker> RouteMarkers;

    /**
     * Named with an m prefix unlike the other fields but serialized the same way; it is false
     * unless setFromQrCode(true) is called.
     */
    private boolean mFromQrCode;

    public MRoute() {
    }

    public int getRouteId() {
        return RouteId;
    }

    public void setRouteId(int routeId) {
        RouteId = routeId;
    }

    public int getCreatorId() {
        return CreatorId;
    }

    public void setCreatorId(int creatorId) {
        CreatorId = creatorId;
    }

    public int getTotalDistance() {
        return TotalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        TotalDistance = totalDistance;
    }

    public String getRouteName() {
        return RouteName;
    }

    public void setRouteName(String routeName) {
        RouteName = routeName;
    }

    public String getCreatorName() {
        return CreatorName;
    }

    public void setCreatorName(String creatorName) {
        CreatorName = creatorName;
    }

    public String getOriginName() {
        return OriginName;
    }

    public void setOriginName(String originName) {
        OriginName = originName;
    }

    public String getDestinationName() {
        return DestinationName;
    }

    public void setDestinationName(String destinationName) {
        DestinationName = destinationName;
    }

    public ShareSecurityLevel getShareLevel() {
        return ShareLevel;
    }

    public void setShareLevel(ShareSecurityLevel shareLevel) {
        ShareLevel = shareLevel;
    }

    public String getCoordinates() {
        return Coordinates;
    }

    public void setCoordinates(String coordinates) {
        Coordinates = coordinates;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getOriginTrackInfo() {
        return OriginTrackInfo;
    }

    public void setOriginTrackInfo(String originTrackInfo) {
        OriginTrackInfo = originTrackInfo;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public List<MPoiMarker> getRouteMarkers() {
        return RouteMarkers;
    }

    public void setRouteMarkers(List<MPoiMarker> routeMarkers) {
        RouteMarkers = routeMarkers;
    }

    public boolean getIsOwned() {
        return IsOwned;
    }

    public void setIsOwned(boolean isOwned) {
        IsOwned = isOwned;
    }

    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }

    public void setIsCustomAvatar(boolean isCustomAvatar) {
        IsCustomAvatar = isCustomAvatar;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        UserAvatar = userAvatar;
    }

    public boolean getImg() {
        return Img;
    }

    public void setImg(boolean img) {
        Img = img;
    }

    public boolean isFromQrCode() {
        return mFromQrCode;
    }

    public void setFromQrCode(boolean fromQrCode) {
        mFromQrCode = fromQrCode;
    }
}
