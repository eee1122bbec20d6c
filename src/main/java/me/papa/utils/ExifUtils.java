/*
 * Reads a fixed set of EXIF tags into an Exif model, copies them from one image file to another,
 * turns the orientation tag into a rotation angle, and writes GPS coordinates. saveExif builds on
 * getExif(String) for the source file, and saveLatitudeAndLongitude uses toRational to format each
 * coordinate. Read failures are printed and leave fields unset, while saveExif lets an IOException
 * from the target file reach the caller.
 */
package me.papa.utils;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;

import me.papa.model.Exif;

public class ExifUtils {

    private ExifUtils() {
    }

    public static Exif getExif(ExifInterface ei) {
        // Any exception while reading is printed and this partly filled Exif is still returned, so
        // fields read before the failure keep their values.
        Exif exif = new Exif();
        try {
            exif.dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
            // A missing integer tag becomes the string "-1" rather than null, so saveExif always
            // writes flash and white balance.
            exif.flash = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_FLASH, -1));
            exif.make = ei.getAttribute(ExifInterface.TAG_MAKE);
            exif.model = ei.getAttribute(ExifInterface.TAG_MODEL);
            // Orientation is not read from the image; it is always the normal value, so a copy
            // made by saveExif is marked as unrotated.
            exif.orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
            exif.whiteBalance = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,
                    -1));
            exif.latitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            exif.latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            exif.longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            exif.longitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exif;
    }

    public static Exif getExif(String path) {
        Exif exif = new Exif();
        try {
            // Same extraction as the ExifInterface overload, but this one opens the file itself;
            // if the constructor fails, the returned Exif has no fields set.
            ExifInterface ei = new ExifInterface(path);

            exif.dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
            exif.flash = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_FLASH, -1));
            exif.make = ei.getAttribute(ExifInterface.TAG_MAKE);
            exif.model = ei.getAttribute(ExifInterface.TAG_MODEL);
            exif.orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
            exif.whiteBalance = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,
                    -1));
            exif.latitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            exif.latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            exif.longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            exif.longitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exif;
    }

    public static int getExifRotation(String file) {
        // Stays 0 when the tag is missing, is not a number, is not one of the three rotation
        // values, or the file cannot be read; a tag equal to ORIENTATION_ROTATE_90 yields 90.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(file);
            String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(orientation)) {
                switch (Integer.parseInt(orientation)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        } catch (Exception e) {
        }

        return degree;
    }

    public static boolean saveExif(String sourcePath, String targetPath) throws IOException {
        // Only tags that getExif found non-null are copied, so tags absent from the source are
        // left as they are in the target.
        Exif exif = getExif(sourcePath);
        // The target must already be a file ExifInterface can open; its IOException, like one from
        // saveAttributes, is thrown to the caller, which is the only way this method reports
        // failure.
        ExifInterface ei = new ExifInterface(targetPath);
        if (exif.dateTime != null) {
            ei.setAttribute(ExifInterface.TAG_DATETIME, exif.dateTime);
        }

        if (exif.flash != null) {
            ei.setAttribute(ExifInterface.TAG_FLASH, exif.flash);
        }

        if (exif.make != null) {
            ei.setAttribute(ExifInterface.TAG_MAKE, exif.make);
        }

        if (exif.model != null) {
            ei.setAttribute(ExifInterface.TAG_MODEL, exif.model);
        }

        if (exif.orientation != null) {
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, exif.orientation);
        }

        if (exif.whiteBalance != null) {
            ei.setAttribute(ExifInterface.TAG_WHITE_BALANCE, exif.whiteBalance);
        }

        if (exif.latitudeRef != null) {
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exif.latitudeRef);
        }

        if (exif.latitude != null) {
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exif.latitude);
        }

        if (exif.longitudeRef != null) {
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exif.longitudeRef);
        }

        if (exif.longitude != null) {
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exif.longitude);
        }

        // Nothing is written to the target file until this call.
        ei.saveAttributes();

        return true;
    }

    /**
     * Writes the location as degree/minute/second rationals, together with the N/S and E/W
     * reference tags. Returns false if the file cannot be opened or saved.
     */
    public static boolean saveLatitudeAndLongitude(String path, double latitude, double longitude) {
        ExifInterface ei;
        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Signs go into the reference tags because toRational drops them: a latitude of -33.5 is
        // written as "33/1,30/1,0/1000" with "S".
        ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");

        try {
            ei.saveAttributes();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and seconds in thousandths:
     * 37.7749 gives 37, then 0.7749 × 60 = 46.494 gives 46, then 0.494 × 60 = 29.64 gives 29640,
     * so the result is "37/1,46/1,29640/1000".
     */
    private static String toRational(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        value = (value - minutes) * 60;
        long seconds = Math.round(value * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
