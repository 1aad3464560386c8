package net.elnolor.utils;

import android.net.Uri;

/**
 * URL kinds, told apart by the scheme, the text before the first ':'.
 */
public enum SCHEME {
    HTTP("http"),
    HTTPS("https"),
    MAILTO("mailto"),
    FILE("file"),
    /**
     * The app's own links: adrenalin://?action=...
     */
    ADRENALIN("adrenalin"),
    /**
     * Video pseudo-schemes, e.g. youtube://?id=..., brightcove://?videoId=..., vimeo://?id=...
     */
    YOUTUBE("youtube"),
    BRIGHTCOVE("brightcove"),
    VIMEO("vimeo"),
    WIBBITZ("wibbitz"),
    /**
     * Amazon Appstore links.
     */
    AMAZON("amzn"),
    /**
     * Google Play links.
     */
    MARKET("market"),
    LOCALYTICS("localytics"),
    /**
     * Any other URL, or one without a scheme.
     */
    UNKNOWN(null);

    private final String scheme;

    SCHEME(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Never null: UNKNOWN when the scheme is missing or not one of the above.
     */
    public static SCHEME valueOfByUrl(String url) {
        if (url != null) {
            int colon = url.indexOf(':');
            if (colon > 0) {
                String s = url.substring(0, colon);
                for (SCHEME value : values()) {
                    if (value.scheme != null && value.scheme.equalsIgnoreCase(s))
                        return value;
                }
            }
        }
        return UNKNOWN;
    }

    public boolean theSame(Uri uri) {
        return scheme != null && uri != null && scheme.equalsIgnoreCase(uri.getScheme());
    }

    public boolean theSameProtocol(String url) {
        return scheme != null && url != null && url.regionMatches(true, 0, scheme + ":", 0, scheme.length() + 1);
    }
}
