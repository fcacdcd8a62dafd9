package org.solmerex.yakboodae;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of FlymetMapMgr and MedardMapMgr: their cache directory, the bitmaps they have
 * decoded and the names of their cache files. MedardMapSource extends it but uses none of it.
 */
public class AbstractMapMgr {

	File cacheDir;

	/**
	 * Decoded bitmaps by cache file name.
	 */
	Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * The name starts with the forecast code, so clearCache can compare it with a code.
	 */
	File getCacheFile(String forecastCode, Domain d, Variable v, int frame) {
		return new File(cacheDir, forecastCode + "_" + d.name() + "_" + v.name() + "_" + frame);
	}
}
