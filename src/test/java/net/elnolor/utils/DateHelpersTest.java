/*
 * Checks that DateHelpers turns a year-month-day string into a date and back unchanged, and gives
 * null for text that is not a date, for an impossible date, or for null.
 */
package net.elnolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateHelpersTest {

    @Test
    public void issueDateRoundTrips() {
        assertEquals("2024-03-01", DateHelpers.dateToString(DateHelpers.dateFromString("2024-03-01")));
    }

    @Test
    public void unparsableDateGivesNull() {
        assertNull(DateHelpers.dateFromString("latest"));
        // Month 13 and day 45 must be refused rather than rolled over into a later date, so the
        // parsing has to be strict.
        assertNull(DateHelpers.dateFromString("2024-13-45"));
        assertNull(DateHelpers.dateFromString(null));
    }
}
