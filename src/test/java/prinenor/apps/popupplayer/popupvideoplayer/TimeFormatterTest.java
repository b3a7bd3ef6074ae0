/*
 * Checks TimeFormatter's time texts, its progress percentages and their inverse using fixed
 * millisecond values, including zero and negative durations.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import org.junit.Test;

import unnamed.TimeFormatter;

import static org.junit.Assert.assertEquals;

/**
 * The players' time texts and seek-bar percentages.
 */
public class TimeFormatterTest {

    private final TimeFormatter time = new TimeFormatter();

    @Test
    public void timesShowMinutesBelowAnHourAndHoursFromAnHour() {
        // 5999 ms shows as 0:05, so fractions of a second are dropped, not rounded.
        assertEquals("0:05", time.formatTime(5999));
        assertEquals("59:59", time.formatTime(3599999));
        assertEquals("1:00:00", time.formatTime(3600000));
        // 36123000 ms is 10 h 2 min 3 s; hours are not padded, while minutes and seconds always
        // have two digits.
        assertEquals("10:02:03", time.formatTime(36123000));
    }

    @Test
    public void noDurationGivesZero() {
        assertEquals("0:00", time.formatTime(0));
        assertEquals("0:00", time.formatTime(-1));
        assertEquals(0, time.getProgressPercentage(500, 0));
        assertEquals(0, time.getProgressPercentage(500, -1));
        assertEquals(0, time.progressToTimer(50, -1));
    }

    @Test
    public void percentAndItsInverse() {
        // 30000 of 120000 ms is 25%, and progressToTimer(25, 120000) maps back to 30000.
        assertEquals(25, time.getProgressPercentage(30000, 120000));
        assertEquals(100, time.getProgressPercentage(120000, 120000));
        assertEquals(30000, time.progressToTimer(25, 120000));
        assertEquals(3000000, time.progressToTimer(100, 3000000));
    }
}
