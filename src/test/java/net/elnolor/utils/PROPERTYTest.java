/*
 * Tests the PROPERTY constants under Robolectric. It checks their dotted lower-case names, lookup
 * by name, and the sorted string of all names. It also checks reading, setting and clearing their
 * values through the application context. The last test also requires clearProperties to remove
 * property values while leaving the USER_ID entry of the iReplica_prefs preferences in place.
 */
package net.elnolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PROPERTYTest {

    /**
     * Robolectric's application serves as the Context for every read and write of a property value
     * below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverNamesAreDottedLowerCase() {
        assertEquals("video.toolbar.button.url", PROPERTY.VIDEO_TOOLBAR_BUTTON_URL.getName());
        assertSame(PROPERTY.SPREAD_MODE, PROPERTY.valueOfByName("spread.mode"));
        assertNull(PROPERTY.valueOfByName("no.such.property"));
    }

    @Test
    public void sortedStringSplitsBackIntoAllNames() {
        // This relies on no name containing an underscore; if one did, splitting would give more
        // pieces than there are constants and the length check would fail.
        String[] names = PROPERTY.toSortedString().split("_");
        assertEquals(PROPERTY.values().length, names.length);
        String[] sorted = names.clone();
        Arrays.sort(sorted);
        // The split order must equal its sorted copy, so the joined string lists the names in
        // ascending order.
        assertEquals(Arrays.asList(sorted), Arrays.asList(names));
        Set<PROPERTY> all = new HashSet<PROPERTY>();
        for (String name : names)
            all.add(PROPERTY.valueOfByName(name));
        // Equal counts together with equal sets prove that each constant appears exactly once,
        // because a duplicate name would leave some constant missing.
        assertEquals(new HashSet<PROPERTY>(Arrays.asList(PROPERTY.values())), all);
    }

    @Test
    public void unsetPropertyIsEmptyAndNotSet() {
        assertEquals("", PROPERTY.BRIGHTCOVE_USER_TOKEN.get(context));
        assertFalse(PROPERTY.CLASSIFIEDS.isSet(context));
        assertNull(PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getInteger(context));
        // With nothing stored, the given default "2" is parsed and returned as 2, while the call
        // above without a default gives null.
        assertEquals(Integer.valueOf(2), PROPERTY.MIN_PAGE_VIEW_STATISTICS_INTERVAL.getInteger(context, "2"));
    }

    @Test
    public void setValuesAreReadAndClearedTogether() {
        PROPERTY.CLASSIFIEDS.set(context, "1");
        PROPERTY.DISABLE_NEWS.set(context, "false");
        PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.set(context, "7");
        PROPERTY.SPREAD_MODE.set(context, "1");
        // This is written straight into iReplica_prefs, outside PROPERTY, so that the end of the
        // test can check that clearProperties leaves such entries alone.
        context.getSharedPreferences("iReplica_prefs", 0).edit().putString("USER_ID", "u1").commit();

        assertTrue(PROPERTY.CLASSIFIEDS.isSet(context));
        // A stored "false" counts as not set, so isSet depends on the value and not only on
        // whether one is present.
        assertFalse(PROPERTY.DISABLE_NEWS.isSet(context));
        assertEquals(Integer.valueOf(7), PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getInteger(context));
        // Reading with Context.MODE_MULTI_PROCESS must still find the value set through the plain
        // call above.
        assertEquals("1", PROPERTY.SPREAD_MODE.get(context, Context.MODE_MULTI_PROCESS));

        PROPERTY.clearProperties(context);
        assertFalse(PROPERTY.CLASSIFIEDS.isSet(context));
        assertEquals("", PROPERTY.SPREAD_MODE.get(context));
        assertEquals("u1", context.getSharedPreferences("iReplica_prefs", 0).getString("USER_ID", null));
    }
}
