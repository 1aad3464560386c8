package net.elnolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Custom properties pushed by the server (methodName=getCustomProperties). The server name of a
 * constant is its own name in lower case with dots for underscores, e.g. VIDEO_TOOLBAR_BUTTON_URL
 * is "video.toolbar.button.url". Values are kept in the SharedPreferences "iReplica_prefs" under
 * that name.
 */
public enum PROPERTY {
    APP_PACKAGE_NAME,
    BRIGHTCOVE_USER_TOKEN,
    CLASSIFIEDS,
    CRASH_REPORT,
    DISABLE_BREAKING_NEWS_BADGE_ICON,
    DISABLE_ISSUES,
    DISABLE_NEWS,
    DISABLE_PAGES,
    DISABLE_PUBLICATIONS,
    DISABLE_SEARCH,
    DISABLE_SECTION,
    FIT_TO_SCREEN_SIZE,
    FREE_DAYS,
    HIDE_TOOLBAR,
    HIDE_TOOLBAR_ON_INTERSTITIAL,
    MIN_PAGE_VIEW_STATISTICS_INTERVAL,
    MUSIC_PLAYLIST,
    PROMPT_TO_CONTINUE_READING,
    SHOW_ARTICLES_BUTTON,
    SHOW_AUDIOPLAYER_TOOLBAR_BUTTON,
    SHOW_PAGE_CENTER,
    SHOW_PUZZLES_BUTTON,
    SHOW_VIDEO_TOOLBAR_BUTTON,
    SHOW_WEBSITE_TOOLBAR_BUTTON,
    SPREAD_MODE,
    START_DOWNLOAD_ON_FIRST_LAUNCH,
    STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS,
    SUBSCRIPTION_MODEL,
    TOTAL_NUMBER_OF_DOWNLOADED_ISSUES,
    USE_ISSUE_NAMES,
    VIDEO_TOOLBAR_BUTTON_URL,
    WEBSITE_TOOLBAR_BUTTON_URL;

    private static final String PREFS = "iReplica_prefs";

    private final String name;

    PROPERTY() {
        // The names never contain '_', so toSortedString can be split back on it.
        name = name().toLowerCase(Locale.US).replace('_', '.');
    }

    public String getName() {
        return name;
    }

    /**
     * "" when the property is not set.
     */
    public String get(Context context) {
        return get(context, Context.MODE_PRIVATE);
    }

    /**
     * prefsMode 4 (MODE_MULTI_PROCESS) rereads the file written by another process.
     */
    public String get(Context context, int prefsMode) {
        return context.getSharedPreferences(PREFS, prefsMode).getString(name, "");
    }

    /**
     * True for any value other than "", "0", "false" or "no".
     */
    public boolean isSet(Context context) {
        String value = get(context).trim();
        return !value.isEmpty() && !"0".equals(value) && !"false".equalsIgnoreCase(value)
                && !"no".equalsIgnoreCase(value);
    }

    /**
     * Null when unset or not a whole number.
     */
    public Integer getInteger(Context context) {
        try {
            return Integer.valueOf(get(context).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * defaultValue is used when the property is unset or not a whole number.
     */
    public Integer getInteger(Context context, String defaultValue) {
        Integer value = getInteger(context);
        return value != null ? value : Integer.valueOf(defaultValue);
    }

    public void set(Context context, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit().putString(name, value).commit();
    }

    /**
     * Null for a name no constant has.
     */
    public static PROPERTY valueOfByName(String name) {
        for (PROPERTY property : values()) {
            if (property.name.equals(name))
                return property;
        }
        return null;
    }

    /**
     * All names, sorted, joined with '_'.
     */
    public static String toSortedString() {
        List<String> names = new ArrayList<String>();
        for (PROPERTY property : values())
            names.add(property.name);
        Collections.sort(names);
        return TextUtils.join("_", names);
    }

    /**
     * Removes every property value; the other entries of the preferences stay.
     */
    public static void clearProperties(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit();
        for (PROPERTY property : values())
            editor.remove(property.name);
        editor.commit();
    }
}
