/*
 * Records one user's concern for a route made by a creator, with both names, the concern time and
 * an optional embedded MRoute; all members are plain accessors.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MRouteConcern implements Serializable {

    private int ConcernId;      // int	关注Id。
    private int ConcernerId;    // int	关注方Id。
    private String ConcernerName;//	string	关注方昵称。
    private int CreatorId;      // int	创建方Id。
    private String CreatorName;   // string	创建方昵称。
    /**
     * Independent of the embedded Route; setRoute does not update it, so RouteId and
     * getRoute().getRouteId() can differ unless both are set.
     */
    private int RouteId;        // int	关注路线Id。
    private String ConcernTime;   // string	关注时间。
    /**
     * Null after the no-argument constructor, so callers must check it before reading through
     * getRoute.
     */
    private MRoute Route;

    public MRouteConcern() {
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

    public String getConcernerName() {
        return ConcernerName;
    }

    public void setConcernerName(String concernerName) {
        ConcernerName = concernerName;
    }

    public int getCreatorId() {
        return CreatorId;
    }

    public void setCreatorId(int creatorId) {
        CreatorId = creatorId;
    }

    public String getCreatorName() {
        return CreatorName;
    }

    public void setCreatorName(String creatorName) {
        CreatorName = creatorName;
    }

    public int getRouteId() {
        return RouteId;
    }

    public void setRouteId(int routeId) {
        RouteId = routeId;
    }

    public String getConcernTime() {
        return ConcernTime;
    }

    public void setConcernTime(String concernTime) {
        ConcernTime = concernTime;
    }

    public MRoute getRoute() {
        return Route;
    }

    public void setRoute(MRoute route) {
        Route = route;
    }

}
