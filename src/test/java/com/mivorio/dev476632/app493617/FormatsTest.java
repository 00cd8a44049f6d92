/*
 * Plain JUnit tests, run without an Android runner, check DateParser, TimeFormatter and
 * StreamMetadata.parse7Html on good input and on input they refuse.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The texts the screens read and write: feed dates, playback times and SHOUTcast status pages.
 */
public class FormatsTest {

	@Test
	public void feedAndPlainDatesAreReadAndOthersAreNot() {
		// The feed date carries GMT, so it is read back in a GMT calendar. The plain date has no
		// zone, so it is read in the default calendar and only its day is checked.
		Calendar rss = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		rss.setTime(DateParser.parse("Tue, 20 Oct 2026 08:00:00 GMT"));
		assertEquals(2026, rss.get(Calendar.YEAR));
		assertEquals(Calendar.OCTOBER, rss.get(Calendar.MONTH));
		assertEquals(8, rss.get(Calendar.HOUR_OF_DAY));
		Calendar plain = Calendar.getInstance();
		plain.setTime(DateParser.parse("2026-10-20"));
		assertEquals(20, plain.get(Calendar.DAY_OF_MONTH));
		// Text in neither form, and null, both give null.
		assertNull(DateParser.parse("next Tuesday"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void playbackTimesShowMinutesAndFromAnHourHours() {
		// A negative time shows as 0:00.
		assertEquals("0:00", TimeFormatter.formatTime(-1));
		// Milliseconds are cut to whole seconds: 65999 ms is 65 s, shown as 1:05.
		assertEquals("1:05", TimeFormatter.formatTime(65999));
		// 3661000 ms is 1 h 1 min 1 s, so an hours field appears and the minutes get a leading
		// zero.
		assertEquals("1:01:01", TimeFormatter.formatTime(3661000));
		// formatDuration takes seconds, so 120 gives 2:00.
		assertEquals("2:00", TimeFormatter.formatDuration(120));
		// Progress units are whole multiples of 1024: 3 * 1024 + 1023 is 4095, which divides to 3
		// once the remainder is dropped.
		assertEquals(3, TimeFormatter.toProgressUnits(3 * 1024 + 1023));
	}

	@Test
	public void statusPagesGiveTheStreamFigures() {
		StreamMetadata metadata = StreamMetadata.parse7Html(
				"<html><body>12,1,40,100,30,128,News, weather and sport</body></html>");
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(30, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("News, weather and sport", metadata.getDescription());
		// A page without the figures, or one whose figures are not numbers, gives the one shared
		// empty instance.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse7Html("<html>Not Found</html>"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse7Html("a,b,c,d,e,f,g"));
	}
}
