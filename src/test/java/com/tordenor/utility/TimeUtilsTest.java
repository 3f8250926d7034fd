/*
 * Checks the three age formats of TimeUtils; every start date is the epoch, so each end date in
 * milliseconds is the age itself.
 */
package com.tordenor.utility;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The age texts of comments, notifications (getTimeString) and likes (getTimeDiff). */
public class TimeUtilsTest {

    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private static String age(long millis) {
        return TimeUtils.getTimeString(new Date(0), new Date(millis));
    }

    private static String diff(long millis) {
        return TimeUtils.getTimeDiff(new Date(0), new Date(millis));
    }

    @Test
    public void agesOfCommentsAndNotificationsLeaveTenMinutesOut() {
        // getTimeString takes ten minutes off the gap before choosing a unit: 5 minutes gives 0s,
        // 10 minutes 30 seconds gives 30s, and 11 minutes gives 1m.
        assertEquals("0s", age(5 * MINUTE));
        assertEquals("30s", age(10 * MINUTE + 30000));
        assertEquals("1m", age(11 * MINUTE));
        assertEquals("2h", age(2 * HOUR + 10 * MINUTE));
        assertEquals("3d", age(3 * DAY + 10 * MINUTE));
        assertEquals("2mo", age(60 * DAY));
        assertEquals("2y", age(730 * DAY));
    }

    @Test
    public void agesOfLikesPickTheLargestUnit() {
        assertEquals("0s", diff(-5000));
        assertEquals("59s", diff(59000));
        assertEquals("5m", diff(5 * MINUTE));
        assertEquals("23h", diff(23 * HOUR));
        // getTimeDiff rounds rather than truncates: 25 hours is 1.04 days and gives 1d, 37 hours
        // is 1.54 days and gives 2d, and 364 days gives 1y.
        assertEquals("1d", diff(DAY + HOUR));
        assertEquals("2d", diff(DAY + 13 * HOUR));
        assertEquals("7mo", diff(200 * DAY));
        assertEquals("1y", diff(364 * DAY));
    }

    @Test
    public void daysGiveDaysMonthsOrYears() {
        assertEquals("30d", TimeUtils.getTimeString(30));
        // With a day count, m means months and the count is cut down: 45 days gives 1m and 364
        // days gives 12m.
        assertEquals("1m", TimeUtils.getTimeString(45));
        assertEquals("12m", TimeUtils.getTimeString(364));
        assertEquals("2y", TimeUtils.getTimeString(800));
    }
}
