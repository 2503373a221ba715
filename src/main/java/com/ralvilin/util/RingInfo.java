/*
 * Holder for one ringtone's title, size in bytes, duration in seconds, strDir and bPlayOn, with
 * public fields and no behaviour.
 */
package com.ralvilin.util;

public class RingInfo {
	public String strTitle;
	public long lFilesize;		//(Bytes)
	public int iDuration;		//(s)
	public String strDir;
	public boolean bPlayOn;
}
