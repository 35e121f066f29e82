/*
 * Plain data holder for one original shot, with getters and setters and no checks. The pictureId
 * is the file name without .jpg. OriginalGalleryView builds each original's file path from
 * pictureId and panoramicInfoId.
 */
package com.bratatra.dao;

/**
 * One original shot of a panorama, kept as <panoramicInfoId>/Originals/<pictureId>.jpg.
 */
public class OriginalPicture {

    private long id;
    private String pictureId;
    private String panoramicInfoId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getPanoramicInfoId() {
        return panoramicInfoId;
    }

    public void setPanoramicInfoId(String panoramicInfoId) {
        this.panoramicInfoId = panoramicInfoId;
    }
}
