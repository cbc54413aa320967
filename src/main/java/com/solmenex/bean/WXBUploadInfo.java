/*
 * Carries the data for publishing a micro album: the photos, cover, title, target customer, music,
 * video model, share text and shop and source details. It is filled either field by field through
 * setters and addPhotoIds, or in one pass from a JSON string by setInfoFromJSONString. canBuild
 * reports whether the fields a build needs are present, isNull checks the shop and source fields,
 * and clearAll resets the per-album fields while leaving the customer, shop, source and device
 * fields in place.
 */
package com.solmenex.bean;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微相册上传的信息数据
 */
public class WXBUploadInfo {
    //微相册照片
    private ArrayList<ThumbBean> photosPath;
    //封面
    private String avatar;
    //标题
    private String title;
    //发布后的微相册id
    private String albumId;
    //发布的相册要保存到哪个用户下
    private String customerId;
    private String mobile;
    //音乐id
    private String musicId;
    private String type;
    //shareUrl
    private String shareUrl;
    private int photoPosition;
    //状态
    private short state;
    //来自哪个客户的
    private String sourceCustomerName;
    //来自的客户id
    private String sourceCustomerId;
    //分享语
    private String shareMessage = "太赞了！这是我自己做的手机个性相册，快下载看看吧，你也能做哦！";
    //----------用于云端选择的图片----------
    private ArrayList<String> photoIds;

    //店铺名称
    private String shopName;
    //店铺Id
    private String shopId;
    //application
    private String application;
    //deviceId
    private String deviceId;

    /**
     * setInfoFromJSONString replaces this only when the JSON has a modelid key, so otherwise a
     * previous model is kept until clearAll.
     */
    private VideoModel videoModel;

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public int getPhotoPosition() {
        return photoPosition;
    }

    public void setPhotoPosition(int photoPosition) {
        this.photoPosition = photoPosition;
    }

    /**
     * True when any of the four shop and source fields is null; unlike canBuild, an empty string
     * counts as present here.
     */
    public boolean isNull() {
        if (this.shopName == null || this.shopId == null || this.sourceCustomerId == null ||
                this.sourceCustomerName == null)
            return true;
        else return false;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSourceCustomerId() {
        return sourceCustomerId;
    }

    public void setSourceCustomerId(String sourceCustomerId) {
        this.sourceCustomerId = sourceCustomerId;
    }

    public String getSourceCustomerName() {
        return sourceCustomerName;
    }

    public void setSourceCustomerName(String sourceCustomerName) {
        this.sourceCustomerName = sourceCustomerName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    /**
     * Creates the list on first use, so this never returns null and addPhotoIds can append without
     * a prior setter; the returned list is the field itself, so changes to it change this object.
     */
    public ArrayList<String> getPhotoIds() {
        if (photoIds == null)
            photoIds = new ArrayList<>();
        return photoIds;
    }

    public void addPhotoIds(String id) {
        getPhotoIds().add(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public ArrayList<ThumbBean> getPhotosPath() {
        return photosPath;
    }

    public void setPhotosPath(ArrayList<ThumbBean> photosPath) {
        this.photosPath = photosPath;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public void setVideoModel(VideoModel videoModel) {
        this.videoModel = videoModel;
    }

    /**
     * Resets only the per-album data; customerId, photoPosition, shop, source, shareMessage,
     * application and deviceId keep their values.
     */
    public void clearAll() {
        this.title = null;
        this.avatar = null;
        this.mobile = null;
        this.photosPath = null;
        this.shareUrl = null;
        this.musicId = null;
        this.photoIds = null;
        this.albumId = null;
        this.type = null;
        this.videoModel = null;
        this.state = 0;
    }

    /**
     * Needs a non-empty title, avatar and mobile and at least one photo; photoIds, musicId and
     * videoModel are not checked. For example, a full title, avatar and mobile with an empty
     * photosPath list gives false.
     */
    public boolean canBuild() {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(avatar) ||
                TextUtils.isEmpty(mobile) || photosPath == null || photosPath.isEmpty())
            return false;
        return true;
    }

    /**
     * Overwrites fields from one JSON object. A missing string key becomes an empty string through
     * optString, except musicid, which becomes null. A missing state becomes 0. The two lists are
     * replaced only when their JSON array is present and non-empty, so otherwise the previous
     * lists stay.
     */
    public void setInfoFromJSONString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            type = object.optString("type");
            mobile = object.optString("mobile");
            title = object.optString("title");
            avatar = object.optString("avatar");
            musicId = object.optString("musicid", null);
            customerId = object.optString("customerid");
            albumId = object.optString("albumid");
            shareUrl = object.optString("shorturl");
            // The cast keeps only the low 16 bits, so for example 65537 becomes 1.
            state = (short) object.optInt("state");
            // The presence of modelid, not its value, creates a new VideoModel; a missing
            // modelname gives an empty name.
            if (object.has("modelid")) {
                videoModel = new VideoModel();
                videoModel.setId(object.optString("modelid"));
                videoModel.setName(object.optString("modelname"));
            }
            JSONArray photoArray = object.optJSONArray("photopaths");
            if (photoArray != null && photoArray.length() > 0) {
                photosPath = new ArrayList<>();
                for (int i = 0; i < photoArray.length(); i++) {
                    String pathUrl = photoArray.getString(i);
                    // Each path string is passed as both string arguments of ThumbBean, with 0 as
                    // the first argument.
                    ThumbBean bean = new ThumbBean(0, pathUrl, pathUrl);
                    photosPath.add(bean);
                }
            }
            JSONArray photoIdArray = object.optJSONArray("photoids");
            if (photoIdArray != null && photoIdArray.length() > 0) {
                photoIds = new ArrayList<>();
                for (int i = 0; i < photoIdArray.length(); i++) {
                    String photoId = photoIdArray.getString(i);
                    photoIds.add(photoId);
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged: fields assigned before the failing step keep their new
            // values, the rest keep their old ones, and a failure inside a loop leaves that list
            // partly filled.
            e.printStackTrace();
        }
    }
}
