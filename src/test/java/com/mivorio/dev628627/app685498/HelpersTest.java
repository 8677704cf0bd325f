/*
 * Plain checks of the formatting and parsing helpers; Robolectric supplies the string resources
 * and Formatter they use.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens' times, download sizes and feed dates rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timesShowHoursOnlyFromAnHourOn() {
        // Truncation at work: 999 ms is 0 s, 3599 s is still 59:59, and hours appear only from
        // 3600 s.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:07", TimeFormatter.formatDuration(3607));
    }

    @Test
    public void byteCountsFillTheStatusFormats() {
        Context context = RuntimeEnvironment.getApplication();
        String format = context.getString(R.string.downloading_x_of_y_bytesize);
        // The expected strings show Formatter using 1000-based units here: 1500000 bytes reads as
        // 1.50 MB.
        assertEquals("Downloading 1.50 MB of 3.00 MB",
                TimeFormatter.formatProgress(context, 1500000, 3000000, format));
        assertEquals("Downloading 512 B",
                TimeFormatter.formatBytes(context, 512, context.getString(R.string.downloading_x_bytesize)));
        // Beyond an int in bytes, still within one as the bar's value.
        assertEquals(4194304, TimeFormatter.scaleBytes(4294967296L));
    }

    @Test
    public void feedDatesInTheirCommonFormsOrNull() {
        long expected = 1394103600000L; // 2014-03-06 11:00:00 UTC
        assertEquals(expected, DateParser.parse("Thu, 06 Mar 2014 11:00:00 +0000").getTime());
        // The offset is applied: 12:00 at +0100 is the same instant as 11:00 UTC. A missing
        // weekday, missing seconds, GMT and the ISO 8601 form all parse as well.
        assertEquals(expected, DateParser.parse("6 Mar 2014 12:00:00 +0100").getTime());
        assertEquals(expected, DateParser.parse("Thu, 06 Mar 2014 11:00 GMT").getTime());
        assertEquals(expected, DateParser.parse("2014-03-06T11:00:00Z").getTime());
        // Text that does not parse and null input both give null rather than an exception.
        assertNull(DateParser.parse("sometime in March"));
        assertNull(DateParser.parse(null));
    }
}
