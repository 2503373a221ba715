/*
 * Checks how OtherUtil formats durations and file sizes, including a negative duration.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtherUtilTest {
	@Test
	public void durationIsMinutesAndPaddedSeconds() {
		// 65 seconds is 1 minute and 5 seconds, with the seconds padded to two digits.
		assertEquals("1:05", OtherUtil.FormatDuration(65));
		assertEquals("0:00", OtherUtil.FormatDuration(-1));
	}

	@Test
	public void fileSizeSwitchesUnitsAtEachKilo() {
		assertEquals("1023B", OtherUtil.FormatFileSize(1023));
		assertEquals("1.5KB", OtherUtil.FormatFileSize(1536));
		assertEquals("2.0MB", OtherUtil.FormatFileSize(2 * 1024 * 1024));
	}
}
