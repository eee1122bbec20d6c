/*
 * Plain holder for the mcc, mnc, cid and lac strings of a cell together with a LocationInfo; every
 * field is set and read through accessors, with no parsing or checks.
 */
package me.papa.model;

public class CellIdInfo {

    /**
     * Stored as a String, so the value is kept exactly as given, leading zeros included.
     */
    private String mcc;

    private String mnc;

    private String cid;

    private String lac;

    private LocationInfo locationInfo;

    public String getCid() {

        return cid;
    }

    public String getLac() {

        return lac;
    }

    public LocationInfo getLocationInfo() {

        return locationInfo;
    }

    public String getMcc() {

        return mcc;
    }

    public String getMnc() {

        return mnc;
    }

    public void setCid(String cid) {

        this.cid = cid;
    }

    public void setLac(String lac) {

        this.lac = lac;
    }

    public void setLocationInfo(LocationInfo locationInfo) {

        this.locationInfo = locationInfo;
    }

    public void setMcc(String mcc) {

        this.mcc = mcc;
    }

    public void setMnc(String mnc) {

        this.mnc = mnc;
    }
}
