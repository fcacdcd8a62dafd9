/*
 * Serves forecast map images from medard-online.cz with the same memory, disk and download lookup,
 * but for one model run fixed when the object is built. initDate is the construction time in UTC
 * rounded down to a multiple of six hours, and downloads ask for the run six hours before it.
 * Frames are hourly offsets; getCalendarForFrame and getFrameForTime measure them from initDate.
 * clearCache deletes disk files whose names sort before a code for five days back.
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
import java.util.TimeZone;

public class MedardMapMgr extends AbstractMapMgr implements CachingMapSource {
	
	Calendar initDate;
	Calendar modifiedInitDate;
	
	public MedardMapMgr(File cacheDir) {
		this.cacheDir = cacheDir;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		initDate = (Calendar)now.clone();
		// Subtracting the hour modulo 6 moves 14:xx to 12:xx; the following lines then zero the
		// smaller fields.
		initDate.add(Calendar.HOUR_OF_DAY, - (initDate.get(Calendar.HOUR_OF_DAY) % 6));
		initDate.set(Calendar.MINUTE, 0);
		initDate.set(Calendar.SECOND, 0);
		initDate.set(Calendar.MILLISECOND, 0);
		
		modifiedInitDate = (Calendar) initDate.clone();
		// The previous six-hour run, e.g. 12:00 becomes 06:00, and 00:00 rolls back to 18:00 of
		// the prior day.
		modifiedInitDate.add(Calendar.HOUR_OF_DAY, -6);
	}
	
	@Override
	public String getTitle() {
		return "Medard-online";
	}

	@Override
	public Bitmap getBitmap(Domain d, Variable v, int frame) throws IOException {
		// The run code never changes while this object lives, so cache names stay stable across
		// calls.
		String forecastCode = getForecastCode(modifiedInitDate);
		File cacheFile = getCacheFile(forecastCode, d, v, frame);
		Bitmap bitmap = null;
		if (bitmapCache.containsKey(cacheFile.getName())) {
			bitmap = bitmapCache.get(cacheFile.getName());
		} else {
			if (cacheFile.exists()) {
				bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				bitmapCache.put(cacheFile.getName(), bitmap);
				
			} else {
				// The domain parameter joins the variable's prefix with the domain's code.
				String urlString = String.format("http://medard-online.cz/scripts/getimage.php?initDate=%s&domain=%s%s&variable=%s&offset=%d", 
						forecastCode, v.domainPrefix, d.getCode(), v.getCode(), frame);
				URL url = new URL(urlString);
				InputStream is = url.openStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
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
		return String.format("%d%02d%02d_%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));		
	}
	
	@Override
	public void clearCache() {
		String[] files = cacheDir.list();
		Calendar c = Calendar.getInstance();
		// Five days back, a wider window than the other manager's single day.
		c.add(Calendar.DAY_OF_YEAR, -5);
		String referenceCode = getForecastCode(c);
		for (int i = 0; i < files.length; i++) {
			if (referenceCode.compareTo(files[i]) > 0)
				new File(cacheDir, files[i]).delete();
		}
	}
	
	@Override
	public Calendar getCalendarForFrame(int frame) {
		Calendar result = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		result.setTimeInMillis(initDate.getTimeInMillis());
		result.add(Calendar.HOUR, frame);		
		return result;
	}

	@Override
	public int getFrameForTime(long milis) {
		return (int)((milis - initDate.getTimeInMillis()) / (1000 * 60 * 60));
	}
	
	@Override
	public int getNumberOfFrames(Domain d, Variable v) {
		// 72 hourly frames for every domain and variable.
		return 3 * 24;
	}

	@Override
	public EnumSet<Variable> getSupportedVariables() {
		// Every Variable constant is reported as supported.
		return EnumSet.allOf(Variable.class);
	}

}
