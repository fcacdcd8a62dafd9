/*
 * Downloads hourly forecast map images from Flymet and converts between frame numbers and times.
 * The constructor fixes initDate, the start of frame 0, once. getCalendarForFrame and
 * getFrameForTime convert frames to times and back against initDate. getBitmap builds the image
 * URL from the domain and variable codes the constructor sets up. An instance keeps the day it was
 * made on as its start for as long as it lives.
 */
package org.solmerex.yakboodae;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FlymetMapSource implements MapSource {
	
	Calendar initDate, modifiedInitDate;
	Map<Domain, String> domainCodes;
	Map<Variable, String> variableCodes;
	
	public FlymetMapSource() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		
		// Forecast starts at UTC midnight of the current day in Prague
		initDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		initDate.set(Calendar.HOUR_OF_DAY, 0);
		initDate.set(Calendar.MINUTE, 0);
		initDate.set(Calendar.SECOND, 0);
		initDate.set(Calendar.MILLISECOND, 0);

		// For example, at 01:30 Prague time on day N it is still day N-1 in UTC, but copying
		// Prague's day of year and year gives midnight UTC of day N.
		initDate.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
		initDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
		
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
	public String getSourceName() {
		return "Flymet";
	}

	@Override
	public YbBitmap getBitmap(Domain d, Variable v, int frame)
			throws IOException {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		

		Calendar forecastDate = (Calendar)now.clone();
		forecastDate.set(Calendar.MINUTE, 0);
		forecastDate.set(Calendar.SECOND, 0);
		forecastDate.set(Calendar.MILLISECOND, 0);
		
		// Czech frames after the first day live in a separate directory
		String urlString;
		// For example, Czech frame 30 is requested as image 6 of the second-day directory, while
		// Europe frames always use the frame number as it is.
		if (d == Domain.CzechRepublic && frame > 23)
			urlString = String.format("http://flymet.meteopress.cz/%sdl/%s%d.png", domainCodes.get(d), variableCodes.get(v), frame - 24);
		else
			urlString = String.format("http://flymet.meteopress.cz/%s/%s%d.png", domainCodes.get(d), variableCodes.get(v), frame);
		
		URL url = new URL(urlString);
		InputStream is = url.openStream();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		Calendar cacheuntil = Calendar.getInstance();
		
		// BitmapFactory returns null for a response it cannot decode, so the expiry is set two
		// hours in the past and the result already counts as stale.
		if (bitmap != null)
			cacheuntil.add(Calendar.HOUR, +2);
		else
			cacheuntil.add(Calendar.HOUR, -2);
		
		return new YbBitmap(cacheuntil, bitmap);
	}
	
	private String getForecastCode(Calendar c) {
		return String.format("%d%02d%02d_%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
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
		// Counts whole hours since initDate, truncated, so 90 minutes after it gives frame 1;
		// earlier times are clamped to frame 0.
		int frame = (int)((milis - initDate.getTimeInMillis()) / (1 * 60 * 60 * 1000));
		if (frame < 0)
			frame = 0;
		return frame;
	}

	@Override
	public int getNumberOfFrames(Domain d, Variable v) {
		// Czech maps have 48 hourly frames, split over two directories, while Europe has 96.
		return (d == Domain.Europe) ? 96 : 48;
	}

	@Override
	public EnumSet<Variable> getSupportedVariables() {
		// Returns only the four variables mapped in the constructor.
		return EnumSet.copyOf(variableCodes.keySet());
	}
}
