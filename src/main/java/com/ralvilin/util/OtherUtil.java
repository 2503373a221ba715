package com.ralvilin.util;

import java.util.Locale;

public class OtherUtil {
	/**
	 * Whole seconds as m:ss, for example 65 gives "1:05".
	 */
	public static String FormatDuration(int iSeconds) {
		if (iSeconds < 0)
			iSeconds = 0;
		return String.format(Locale.US, "%d:%02d", iSeconds / 60, iSeconds % 60);
	}

	/**
	 * Bytes as B, KB or MB, for example 1536 gives "1.5KB".
	 */
	public static String FormatFileSize(long lBytes) {
		if (lBytes < 1024)
			return lBytes + "B";
		if (lBytes < 1024 * 1024)
			return String.format(Locale.US, "%.1fKB", lBytes / 1024.0);
		return String.format(Locale.US, "%.1fMB", lBytes / (1024.0 * 1024.0));
	}
}
