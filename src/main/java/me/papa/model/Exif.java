/*
 * Plain holder for ten photo metadata values, all kept as strings in public fields that callers
 * read or write directly.
 */
package me.papa.model;

public class Exif {
    public String dateTime;
    public String flash;
    public String make;
    public String model;
    public String orientation;
    public String whiteBalance;
    public String latitudeRef;
    public String latitude;
    public String longitude;
    public String longitudeRef;
    /**
     * The labels carry an "m" prefix that the field names themselves do not have.
     */
    @Override
    public String toString() {
        return "Exif [mDateTime=" + dateTime + ", mFlash=" + flash + ", mMake="
                + make + ", mModel=" + model + ", mOrientation=" + orientation
                + ", mWhiteBalance=" + whiteBalance + ", mLatitudeRef="
                + latitudeRef + ", mLatitude=" + latitude + ", mLongitude="
                + longitude + ", mLongitudeRef=" + longitudeRef + "]";
    }
}
