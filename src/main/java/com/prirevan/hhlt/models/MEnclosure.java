/*
 * Describes one enclosure as a serializable bean: its id, name and owner id, an int shape type,
 * and the shape's coordinates kept in a single string. It also holds a description, create and
 * update times as strings, and the owner's avatar with a custom-avatar flag. The devices tied to
 * it appear in two forms, a DeviceNames string and a ValidDevices list of MDevice objects. These
 * two are set independently and this class does not keep them in step. Nothing is parsed or
 * validated here.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;
import java.util.List;

/** 围栏信息
 */

public class MEnclosure implements Serializable {


    private int EnclosureId;
    public int getEnclosureId() {
        return EnclosureId;
    }
    public void setEnclosureId(int value) {
        EnclosureId = value;
    }

    private String EnclosureName;
    public String getEnclosureName() {
        return EnclosureName;
    }
    public void setEnclosureName(String value) {
        EnclosureName = value;
    }

    private int UserId;
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int value) {
        UserId = value;
    }

    /**
     * A bare int code; how Coordinates is laid out for each shape is left to the code that builds
     * and reads this object.
     */
    private int ShapeType;
    public int getShapeType() {
        return ShapeType;
    }
    public void setShapeType(int value) {
        ShapeType = value;
    }

    private String Coordinates;    // 经纬度字符串
    public String getCoordinates() {
        return Coordinates;
    }
    public void setCoordinates (String value) {
        Coordinates = value;
    }

    private String Description;
    public String getDescription() {
        return Description;
    }
    public void setDescription(String value) {
        Description = value;
    }

    private String CreateTime;
    public  String getCreateTime(){
        return CreateTime;}
    public void setCreateTime(String value){
        CreateTime = value;
    }

    private String UpdateTime;
    public  String getUpdateTime(){
        return UpdateTime;}
    public void setUpdateTime(String value){
        UpdateTime = value;
    }

    private boolean EnclosureAppsValid;
    public boolean getEnclosureAppsValid() {
        return EnclosureAppsValid;
    }
    public void setEnclosureAppsValid(boolean value) {
        EnclosureAppsValid = value;
    }


    private boolean IsCustomAvatar;
    public boolean getIsCustomAvatar() {
        return IsCustomAvatar;
    }
    public void setIsCustomAvatar(boolean value) {
        IsCustomAvatar = value;
    }

    private String UserAvatar;
    public String getUserAvatar() {
        return UserAvatar;
    }
    public void setUserAvatar(String value) {
        UserAvatar = value;
    }


    private String DeviceNames;
    public String getDeviceNames() {
        return DeviceNames;
    }
    public void setDeviceNames(String value) {
        DeviceNames = value;
    }

    /**
     * The setter stores the list reference it receives and the getter returns that same reference,
     * so a change made through either one is seen by the other. The field is null until set.
     */
    private List<MDevice> ValidDevices;
    public List<MDevice> getValidDevices() {
        return ValidDevices;
    }
    public void setValidDevices(List<MDevice> value) {
        ValidDevices = value;
    }

}
