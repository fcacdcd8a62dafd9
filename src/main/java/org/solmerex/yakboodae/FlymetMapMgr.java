/*
 * Fetches hourly forecast map images from flymet.meteopress.cz for a domain, variable and frame,
 * looking first in the in-memory bitmap map, then in a disk file, and only then downloading and
 * saving a JPEG copy in both places. Cache names come from a code for the current UTC hour. Frames
 * count whole hours from midnight UTC of the construction day; getCalendarForFrame and
 * getFrameForTime convert both ways through initDate. clearCache removes disk files whose names
 * sort before a code for one day back.
 */
package org.solmerex.yakboodae;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FlymetMapMgr extends AbstractMapMgr implements CachingMapSource {

	/**
	 * Midnight UTC of the construction day, fixed for the object's life; frame 0 is this instant.
	 */
	Calendar initDate;
	Calendar modifiedInitDate;
	
	Map<Domain, String> domainCodes;
	/**
	 * Only the keys of this map count as supported variables.
	 */
	Map<Variable, String> variableCodes;
	
	public FlymetMapMgr(File cacheDir) {
		this.cacheDir = cacheDir;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		initDate = (Calendar)now.clone();
		initDate.set(Calendar.HOUR_OF_DAY, 0);
		initDate.set(Calendar.MINUTE, 0);
		initDate.set(Calendar.SECOND, 0);
		initDate.set(Calendar.MILLISECOND, 0);
		domainCodes = new HashMap<Domain, String>();
		domainCodes.put(Domain.CzechRepublic, "cr");
		domainCodes.put(Domain.Europe, "stev4d");
		variableCodes = new HashMap<Variable, String>();
		variableCodes.put(Variable.Precipitation, "srzk");
		variableCodes.put(Variable.Temperature, "t2m");
		variableCodes.put(Variable.Cloud, "oblcX");
		variableCodes.put(Variable.Wind, "vitrx");
	}
	
	@Override
	public String getTitle() {
		return "Flymet";
	}

	@Override
	public Bitmap getBitmap(Domain d, Variable v, int frame) throws IOException {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar forecastDate = (Calendar) now.clone();
		//current hour on Flymet.cz
		forecastDate.set(Calendar.MINUTE, 0);
		forecastDate.set(Calendar.SECOND, 0);
		forecastDate.set(Calendar.MILLISECOND, 0);
		
		// Because minutes and smaller fields are zeroed, every call within one UTC hour yields the
		// same code and so the same cache file, while the next hour forces a fresh download.
		String forecastCode = getForecastCode(forecastDate);
		File cacheFile = getCacheFile(forecastCode, d, v, frame);
		Bitmap bitmap = null;
		// The memory map is keyed by file name, so it is consulted before any disk or network
		// access.
		if (bitmapCache.containsKey(cacheFile.getName())) {
			bitmap = bitmapCache.get(cacheFile.getName());
		} else {
			if (cacheFile.exists()) {
				bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				bitmapCache.put(cacheFile.getName(), bitmap);
			} else {
				String urlString;
				// Czech frames from 24 on come from a separate "dl" path with the index restarted,
				// e.g. frame 30 of Precipitation becomes crdl/srzk6.png.
				if (d == Domain.CzechRepublic && frame > 23) {
					urlString = String.format("http://flymet.meteopress.cz/%sdl/%s%d.png", domainCodes.get(d), variableCodes.get(v), frame - 24);
				} else {
					urlString = String.format("http://flymet.meteopress.cz/%s/%s%d.png", domainCodes.get(d), variableCodes.get(v), frame);
				}
				URL url = new URL(urlString);
				InputStream is = url.openStream();
				// The finally block closes the stream even if decoding throws.
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
				// A null decode result is returned without being written to disk or memory.
				if (bitmap != null) {
					FileOutputStream os = new FileOutputStream(cacheFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
					os.close();
					bitmapCache.put(cacheFile.getName(), bitmap);
				}
			}
		}
		return bitmap;
	}
	
	private String getForecastCode(Calendar c) {
		// Year modulo 100, then month (plus one, since Calendar months start at 0), day and hour,
		// with an underscore before the hour.
		return String.format("%d%02d%02d_%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));		
	}
	
	@Override
	public void clearCache() {
		String[] files = cacheDir.list();
		Calendar c = Calendar.getInstance();
		// String comparison on the whole file name decides deletion; it is not a date comparison.
		c.add(Calendar.DAY_OF_YEAR, -1);
		String referenceCode = getForecastCode(c);
		for (int i = 0; i < files.length; i++) {
			if (referenceCode.compareTo(files[i]) > 0)
				new File(cacheDir, files[i]).delete();
		}
	}
	
	@Override
	public Calendar getCalendarForFrame(int frame) {
		// Same instant as initDate plus frame hours, but its fields read in Prague local time.
		Calendar result = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		result.setTimeInMillis(initDate.getTimeInMillis());
		result.add(Calendar.HOUR, frame);		
		return result;
	}

	@Override
	public int getFrameForTime(long milis) {
		// Whole hours since initDate, truncated toward zero, so 90 minutes after midnight gives
		// frame 1.
		return (int)((milis - initDate.getTimeInMillis()) / (1000 * 60 * 60));
	}
	
	@Override
	public int getNumberOfFrames(Domain d, Variable v) {
		// Europe has 96 hourly frames and every other domain 48.
		return (d == Domain.Europe) ? 96 : 48;
	}

	@Override
	public EnumSet<Variable> getSupportedVariables() {
		// Returns a new set each call, so callers may change it freely.
		return EnumSet.copyOf(variableCodes.keySet());
	}

}
