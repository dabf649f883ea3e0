/*
 * Removes EXIF metadata from an image file in place, keeping only the tags named in a whitelist.
 * stripExif first tries to filter the attribute maps held inside android.media.ExifInterface
 * through reflection and save; if any step of that throws, it falls back to overwriting each tag
 * listed in defaultValues that is present and not whitelisted, then saving. A null whitelist means
 * keep nothing in both paths. isRotatedOrientation is a separate helper for orientation values.
 */
package com.sellerio.lib.util;

import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ExifCleaner {
    /*
    * FNumber -- Aperture
    * DateTime -- Date/Time
    * ExposureTime -- Shutter Speed
    * Flash
    * FocalLength
    * GPSAltitude
    * GPSAltitudeRef
    * GPSLatitude
    * GPSLatitudeRef
    * GPSLongitude
    * GPSLongitudeRef
    * GPSTimeStamp
    * GPSProcessingMethod
    * GPSDateStamp
    * ImageLength
    * ImageWidth
    * ISOSpeedRatings
    * Make
    * Model
    * WhiteBalance
    * Orientation
    * */

    private static Field attributesField;

    /**
     * Value written over each tag by the fallback path; only the tags listed here are touched
     * there, so any other tag stays in the file when that path runs.
     */
    private static final Map<String, String> defaultValues = new HashMap<String, String>() {{
        put(ExifInterface.TAG_APERTURE, "0");
        put(ExifInterface.TAG_DATETIME, "");
        put(ExifInterface.TAG_EXPOSURE_TIME, "0.0000");
        put(ExifInterface.TAG_FLASH, "0");
        put(ExifInterface.TAG_FOCAL_LENGTH, "0/0");
        put(ExifInterface.TAG_GPS_ALTITUDE, "0/0");
        put(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
        put(ExifInterface.TAG_GPS_LATITUDE, "0/0,0/0000,00000000/00000");
        put(ExifInterface.TAG_GPS_LATITUDE_REF, "0");
        put(ExifInterface.TAG_GPS_LONGITUDE, "0/0,0/0,000000/00000");
        put(ExifInterface.TAG_GPS_LONGITUDE_REF, "0");
        put(ExifInterface.TAG_GPS_TIMESTAMP, "0:0:0");
        put(ExifInterface.TAG_GPS_PROCESSING_METHOD, "");
        put(ExifInterface.TAG_GPS_DATESTAMP, "");
        put(ExifInterface.TAG_IMAGE_WIDTH, "0");
        put(ExifInterface.TAG_IMAGE_LENGTH, "0");
        put(ExifInterface.TAG_ISO_SPEED_RATINGS, "0");
        put(ExifInterface.TAG_MAKE, "");
        put(ExifInterface.TAG_MODEL, "");
        put(ExifInterface.TAG_WHITE_BALANCE, "");
        put(ExifInterface.TAG_ORIENTATION, "0");
    }};

    public static void stripExif(String path, Set<String> whitelist) throws IOException {
        try {
            // Any exception, from reflection or from reading or saving, triggers the fallback;
            // only an IOException thrown by the fallback itself reaches the caller.
            stripExifReflective(path, whitelist);
        } catch(Exception e) {
            e.printStackTrace();
            resetExifDefaults(path, whitelist);
        }
    }

    private static void stripExifReflective(String path, Set<String> keep) throws Exception {
        // The field lookup is cached in a static after the first success, so later calls skip the
        // reflection lookup.
        if(attributesField == null) {
            attributesField = ExifInterface.class.getDeclaredField("mAttributes");
            attributesField.setAccessible(true);
        }

        ExifInterface exif = new ExifInterface(path);

        // Before Android N the field holds a single map; from N on it holds an array of maps, each
        // filtered in turn.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            filterAttributes((HashMap<String, String>) attributesField.get(exif), keep);
        } else {
            HashMap<String, String>[] attributes = (HashMap<String, String>[]) attributesField.get(exif);

            for (HashMap<String, String> map : attributes) {
                filterAttributes(map, keep);
            }
        }

        exif.saveAttributes();
    }

    private static void filterAttributes(Map<String, String> attributes, Set<String> keep) {
        if(keep != null) {
            // Entries are removed through the iterator, since removing from the map while walking
            // its entry set would throw ConcurrentModificationException.
            for (Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator(); iterator.hasNext();){
                if(!keep.contains(iterator.next().getKey())) {
                    iterator.remove();
                }
            }
        } else {
            attributes.clear();
        }
    }

    private static void resetExifDefaults(String path, Set<String> keep) throws IOException {
        ExifInterface exif = new ExifInterface(path);

        for(Map.Entry<String, String> entry : defaultValues.entrySet()) {
            String key = entry.getKey();
            // Only tags already present are overwritten, so this path never adds tags the file did
            // not have.
            if((keep == null || !keep.contains(key)) && exif.getAttribute(key) != null) {
                exif.setAttribute(key, entry.getValue());
            }
        }

        exif.saveAttributes();
    }

    // True for the orientations that swap width and height.
    public static boolean isRotatedOrientation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return true;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_NORMAL:
            // Any value not listed, including 0, counts as not rotated.
            default:
                return false;
        }
    }
}
