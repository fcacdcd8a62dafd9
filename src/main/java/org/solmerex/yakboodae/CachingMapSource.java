/*
 * Contract for a map source whose frames are addressed by domain, variable and index.
 * getFrameForTime and getCalendarForFrame convert between frame indices and wall-clock time, and
 * clearCache drops the stored frames.
 */
package org.solmerex.yakboodae;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * What FlymetMapMgr and MedardMapMgr offer: a map source that keeps its frames in its own cache
 * directory.
 */
public interface CachingMapSource {
	public String getTitle();
	public Bitmap getBitmap(Domain d, Variable v, int frame) throws IOException;
	public void clearCache();
	public Calendar getCalendarForFrame(int frame);
	public int getFrameForTime(long milis);
	public int getNumberOfFrames(Domain d, Variable v);
	public EnumSet<Variable> getSupportedVariables();
}
