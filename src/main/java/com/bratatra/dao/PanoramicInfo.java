/*
 * Plain data holder for one gallery record, with getters and setters and no checks. The id is a
 * numeric row id, while pictureId is the string that names the record's folder under the gallery
 * root. PlanViewerActivity looks a record up by this pictureId before it deletes the record and
 * the folder together.
 */
package com.bratatra.dao;

import java.util.Date;

/**
 * One gallery record: a panorama or a portrait stored under its pictureId, with the number of
 * originals shot for it.
 */
public class PanoramicInfo {

    private long id;
    private String pictureId;
    private Date date;
    private int originalCount;
    private boolean panorama;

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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public void setOriginalCount(int originalCount) {
        this.originalCount = originalCount;
    }

    public boolean isPanorama() {
        return panorama;
    }

    public void setPanorama(boolean panorama) {
        this.panorama = panorama;
    }
}
