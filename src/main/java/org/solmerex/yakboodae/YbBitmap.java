package org.solmerex.yakboodae;

import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * a storage structure to hold map frame and expiration date for that frame
 * 
 */
public class YbBitmap {
    /**
     * map data cache expire date
     */
    Calendar cacheUntil;

    /**
     * map image
     */
    Bitmap bitmap;

    /**
     * constructor
     * 
     * @param cacheUntil
     *            calendar until which the map frame stays valid
     * @param bitmap
     *            the image for the map frame
     */
    public YbBitmap(Calendar cacheUntil, Bitmap bitmap) {
        // Both references are stored as given; neither is checked for null.
        this.cacheUntil = cacheUntil;
        this.bitmap = bitmap;
    }
}
