/*
 * Downloads forecast map images from Medard-online for every Variable. The constructor fixes
 * initDate at the latest six-hour UTC boundary, and frames count from it. It also sets
 * modifiedInitDate six hours earlier, and every image request names that run.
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
import java.util.TimeZone;

public class MedardMapSource extends AbstractMapMgr implements MapSource {
	
	Calendar initDate, modifiedInitDate;
	
	public MedardMapSource() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Round down to the latest 6-hour model run
		this.initDate = (Calendar) now.clone();
	   	// For example, at 14:37 UTC, 14 % 6 is 2, so two hours are taken off and the fields below
	   	// give 12:00; modifiedInitDate then becomes 06:00.
	   	initDate.add(Calendar.HOUR_OF_DAY, -(initDate.get(Calendar.HOUR_OF_DAY) % 6));
	   	initDate.set(Calendar.MINUTE, 0);
	   	initDate.set(Calendar.SECOND, 0);
	   	initDate.set(Calendar.MILLISECOND, 0);
		
		// Images are requested from the run before the latest one
		this.modifiedInitDate = (Calendar) initDate.clone();
		modifiedInitDate.add(Calendar.HOUR_OF_DAY, -6);
	}
	
	@Override
	public String getSourceName() {
		return "Medard-online";
	}
	
	@Override
	public YbBitmap getBitmap(Domain d, Variable v, int frame) throws IOException {
		String forecastCode = getForecastCode(modifiedInitDate);
		
		// The domain parameter joins the variable's prefix with the domain code, so Ozone over
		// Europe sends q1 and Temperature over CzechRepublic sends 2.
		String urlString = String.format("http://medard-online.cz/scripts/getimage.php?" +
				"initDate=%s&domain=%s%s&variable=%s&offset=%d",
				forecastCode, v.domainPrefix, d.getCode(), v.getCode(), frame);
		URL url = new URL(urlString);
		InputStream is = url.openStream();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		Calendar cacheuntil = Calendar.getInstance();
		
		// Data that cannot be decoded gives null and an expiry already two hours past.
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
		// Integer division truncates toward zero, so 150 minutes after initDate gives frame 2.
		int frame = (int)((milis - initDate.getTimeInMillis()) / (1 * 60 * 60 * 1000));
		return frame;
	}
	
	@Override
	public int getNumberOfFrames(Domain d, Variable v) {
		// Every domain and variable has the same 72 frames.
		return 72;
	}
	
	@Override
	public EnumSet<Variable> getSupportedVariables() {
		return EnumSet.allOf(Variable.class);
	}
}
