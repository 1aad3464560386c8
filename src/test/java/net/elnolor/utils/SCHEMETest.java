/*
 * Checks how SCHEME classifies URLs by their scheme. Each known scheme maps to its constant
 * regardless of letter case, while any other scheme, a relative path or null gives UNKNOWN.
 * theSame and theSameProtocol compare a Uri or a string with a constant's scheme.
 */
package net.elnolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCHEMETest {

    @Test
    public void urlsAreClassifiedByScheme() {
        assertEquals(SCHEME.HTTP, SCHEME.valueOfByUrl("http://example.com/a"));
        // Upper-case HTTPS still has to match, so schemes are compared without regard to letter
        // case.
        assertEquals(SCHEME.HTTPS, SCHEME.valueOfByUrl("HTTPS://example.com/a"));
        assertEquals(SCHEME.MAILTO, SCHEME.valueOfByUrl("mailto:a@example.com?subject=s"));
        assertEquals(SCHEME.ADRENALIN, SCHEME.valueOfByUrl("adrenalin://?action=help"));
        assertEquals(SCHEME.YOUTUBE, SCHEME.valueOfByUrl("youtube://?id=abc"));
        assertEquals(SCHEME.VIMEO, SCHEME.valueOfByUrl("vimeo://?id=123"));
        assertEquals(SCHEME.BRIGHTCOVE, SCHEME.valueOfByUrl("brightcove://?videoId=9"));
    }

    @Test
    public void unknownOrMissingSchemeGivesUnknown() {
        assertEquals(SCHEME.UNKNOWN, SCHEME.valueOfByUrl("tel:123"));
        // A relative path has no scheme at all and must give UNKNOWN rather than fail.
        assertEquals(SCHEME.UNKNOWN, SCHEME.valueOfByUrl("pages/p1.html"));
        assertEquals(SCHEME.UNKNOWN, SCHEME.valueOfByUrl(null));
    }

    @Test
    public void theSameComparesTheScheme() {
        assertTrue(SCHEME.ADRENALIN.theSame(Uri.parse("Adrenalin://?action=signin")));
        assertFalse(SCHEME.FILE.theSame(Uri.parse("http://example.com")));
        assertTrue(SCHEME.ADRENALIN.theSameProtocol("adrenalin://?publication=p"));
        // adrenaline begins with adrenalin but must not match, so the whole scheme is compared and
        // not just a prefix.
        assertFalse(SCHEME.ADRENALIN.theSameProtocol("adrenaline://x"));
        // UNKNOWN matches nothing, not even a Uri that has no scheme.
        assertFalse(SCHEME.UNKNOWN.theSame(Uri.parse("x")));
    }
}
