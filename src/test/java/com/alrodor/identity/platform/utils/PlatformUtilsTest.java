/*
 * Checks how MiscUtil converts dates between the MRZ, OCR and ISO forms. Also checks how
 * CountdownUpdater ticks, pauses and resumes when driven by the main looper's virtual clock.
 */
package com.alrodor.identity.platform.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    @Test
    public void documentDatesConvertBetweenMrzOcrAndIsoForms() throws Exception {
        assertEquals("1990-01-15", MiscUtil.convertFromMrzDate("900115"));
        // Two-digit year 30 maps to 2030 while 90 maps to 1990, so the century cut lies between
        // those two values.
        assertEquals("2030-01-15", MiscUtil.convertFromMrzDate("300115"));
        assertEquals("1990-01-15", MiscUtil.convertFromOcr("15-01-1990"));
        // convertFromOcr reads only the day-month-year form; an ISO date gives an empty string
        // instead of passing through unchanged.
        assertEquals("", MiscUtil.convertFromOcr("1990-01-15"));
        assertEquals("900115", MiscUtil.convertToMrzDate("1990-01-15"));
        assertTrue(MiscUtil.isValidDate("900115", "yyMMdd"));
        assertFalse(MiscUtil.isValidDate("901315", "yyMMdd"));
        assertFalse(MiscUtil.isValidDate("1990-01-15", "yyMMdd"));
        assertFalse(MiscUtil.isValidDate(null, "yyMMdd"));
    }

    @Test
    public void aCountdownTicksPausesResumesAndCompletes() {
        final List<String> events = new ArrayList<>();
        CountdownUpdater countdown = CountdownUpdater.startCountDown(3, new CountdownUpdater.Callback() {
            @Override
            public void onCountDownUpdate(int seconds) {
                events.add(String.valueOf(seconds));
            }

            @Override
            public void onCountdownCompleted() {
                events.add("done");
            }
        });
        // The first tick, 3, comes at once, and 2 comes after one second; the five paused seconds
        // add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        countdown.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[3, 2]", events.toString());
        countdown.resume();
        // After resume the count goes on from 1 and completes within two more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[3, 2, 1, done]", events.toString());
    }
}
