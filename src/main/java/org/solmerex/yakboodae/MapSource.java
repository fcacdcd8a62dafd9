/*
 * The contract a map provider implements: its name, image download per domain, variable and frame,
 * conversion between frames and times, its frame count and its supported variables.
 */
package org.solmerex.yakboodae;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumSet;

public interface MapSource {
	public String getSourceName();
	public YbBitmap getBitmap(Domain d, Variable v, int frame) throws IOException;
    public Calendar getCalendarForFrame(int frame);
	public int getFrameForTime(long milis);
	public int getNumberOfFrames(Domain d, Variable v);
	public EnumSet<Variable> getSupportedVariables();
}
