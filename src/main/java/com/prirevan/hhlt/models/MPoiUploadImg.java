/*
 * Carries the metadata of one uploaded image (owner, point of interest, path, names, size, suffix
 * and remark) together with the image content as a String. It also nests an enum of the object
 * kinds an image or marker can belong to, each with a fixed numeric id. Every other member reads
 * or writes a single field with no checks.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

public class MPoiUploadImg implements Serializable {
    private static final long serialVersionUID = 1L;
    private int Id;//图片Id,后续标记点照片Id对应标记点Id
    private int CreatorId;//图片所属者Id,后续标记点照片所属创建者Id
    private int PoiId;
    private String CreateTime;
    private String Path;//图片路径，相对于根目录的相对路径
    private String UploadName;//图片名称，不包括后缀
    private String SaveName;//图片在服务器上保存的名字，不包括后缀
    private int Size;//文件大小
    private String Suffix;//图片后缀
    private String Remark;//备注
    private String ImgContext;//图片内容
    /**
     * A plain int with no link in this class to MarkerOrUploadImgType; converting between the two,
     * for example through getId, is left to callers.
     */
    private int Type;

    public int getId() {
        return Id;
    }
    public void setId(int id) {
        Id = id;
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
    public String getCreateTime() {
        return CreateTime;
    }
    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }
    public String getPath() {
        return Path;
    }
    public void setPath(String path) {
        Path = path;
    }
    public String getUploadName() {
        return UploadName;
    }
    public void setUploadName(String uploadName) {
        UploadName = uploadName;
    }
    public String getSaveName() {
        return SaveName;
    }
    public void setSaveName(String saveName) {
        SaveName = saveName;
    }
    public int getSize() {
        return Size;
    }
    public void setSize(int size) {
        Size = size;
    }
    public String getSuffix() {
        return Suffix;
    }
    public void setSuffix(String suffix) {
        Suffix = suffix;
    }
    public String getRemark() {
        return Remark;
    }
    public void setRemark(String remark) {
        Remark = remark;
    }
    public String getImgContext() {
        return ImgContext;
    }
    public void setImgContext(String imgContext) {
        ImgContext = imgContext;
    }
    public int getType() {
        return Type;
    }
    public void setType(int type) {
        Type = type;
    }

    /**
     * Enum constants are single shared instances, and Java serializes an enum by its name only. An
     * id changed through setId therefore affects every user of that constant in the running JVM,
     * is not written to a stream, and goes back to the constructor value in a new process.
     */
    public enum MarkerOrUploadImgType implements Serializable {

        //不要轻易修改枚举ID值
        Poi(0),
        PoiMarker(1),
        RouteMarker(2),
        Route(3),
        ;

        private int id;

        private MarkerOrUploadImgType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

    }

}
