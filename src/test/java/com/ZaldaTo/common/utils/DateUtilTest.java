/*
 * Checks timestamp and duration formatting in DateUtil under a fixed GMT+8 default zone. @Before
 * pins the zone and @After restores it, so the expected clock strings do not depend on the
 * machine's zone. Timestamps up to Integer.MAX_VALUE are taken as seconds, and anything larger as
 * milliseconds.
 */
package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateUtilTest {
    private TimeZone saved;

    @Before
    public void gmtPlus8() {
        saved = TimeZone.getDefault();
        // The default TimeZone is shared by the whole JVM, which is why the previous value is
        // saved first.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void formatDateTakesSecondsUpToIntMaxAndDefaultsThePattern() {
        // 1500000000 is at most Integer.MAX_VALUE, so it counts as seconds: 02:40:00 UTC, shown as
        // 10:40:00 at GMT+8. A null pattern selects the default layout.
        assertEquals("2017-07-14 10:40:00", DateUtil.formatDate(1500000000L, null));
        assertEquals("2017-07-14 10:40:00", DateUtil.formatDate(1500000000000L, ""));
        assertEquals("2038-01-19", DateUtil.formatDate(Integer.MAX_VALUE, DateUtil.YMD_FORMAT));
        // One past Integer.MAX_VALUE is read as 2147483648 ms, about 24.85 days after the epoch.
        // That is 20:31:23 UTC on Jan 25, or 04:31:23 on Jan 26 at GMT+8.
        assertEquals("1970-01-26 04:31:23", DateUtil.formatDate(Integer.MAX_VALUE + 1L, DateUtil.DEF_FORMAT));
    }

    @Test
    public void durationsDropDaysAndIgnoreTheLocalZone() {
        // 125000 ms is 2 min 5 s. Under one hour, the hour field is left out.
        assertEquals("02:05", DateUtil.formatTime(125000));
        assertEquals("01:02:05", DateUtil.formatTime(3725000));
        // 40210000 ms is 11 h 10 min 10 s. A zone-shifted result would show 19, so the duration is
        // formatted without the GMT+8 offset.
        assertEquals("11:10:10", DateUtil.formatTime(40210000));
        // 90000000 ms is 25 hours. The whole day is dropped and only the 1 hour remains.
        assertEquals("01:00:00", DateUtil.formatTime(90000000));
        assertEquals("01:02:05", DateUtil.formatSec(3725000));
        assertEquals("01:00:00", DateUtil.formatSec(90000000));
    }

    @Test
    public void nowDateFallsBackToTheDefaultLayoutOnAnEmptyPattern() {
        assertTrue(DateUtil.getNowDate("").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), DateUtil.getNowDate(DateUtil.YMD_FORMAT));
    }
}
