/*
 * Plain holder that pairs an app key with a placement id; both are strings set and read through
 * accessors.
 */
package me.papa.model;

public class GDTInfo {
    private String appkey;
    private String placementId;

    public String getAppkey() {
        return appkey;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
