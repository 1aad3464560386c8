package net.elnolor.utils;

import android.content.Context;

/**
 * Process-wide holder: the application context and the logger names.
 */
public final class S {

    private static Context context;

    private S() {
    }

    /**
     * Called first in Application.onCreate. Keeps the application context, never an activity.
     */
    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Logger names. They are also used as logcat tags, so each stays within 23 characters.
     */
    public static final class log {
        public static final String activityErrorDlg = "activityErrorDlg";
        public static final String activityGallery = "activityGallery";
        public static final String activityHtmlStory = "activityHtmlStory";
        public static final String activityMain = "activityMain";
        public static final String activityMediaPlayer = "activityMediaPlayer";
        public static final String activitySelectIssue = "activitySelectIssue";
        public static final String activityStory = "activityStory";
        public static final String activityWebBrowser = "activityWebBrowser";
        public static final String activityYouTubeVideo = "activityYouTubeVideo";
        public static final String articlesAdapter = "articlesAdapter";
        public static final String breakingNews = "breakingNews";
        public static final String brightCove = "brightCove";
        public static final String controlledViewPager = "controlledViewPager";
        public static final String dmHelper = "dmHelper";
        public static final String downloadIssueService = "downloadIssueService";
        public static final String excHandler = "excHandler";
        public static final String httpConnMng = "httpConnMng";
        public static final String imageCache = "imageCache";
        public static final String issueManagerService = "issueManagerService";
        public static final String locationService = "locationService";
        public static final String mediaControllerView = "mediaControllerView";
        public static final String mediaPlayerService = "mediaPlayerService";
        public static final String pagesCache = "pagesCache";
        public static final String parser = "parser";
        public static final String pictureGenerator = "pictureGenerator";
        public static final String pubMng = "pubMng";
        public static final String rssManager = "rssManager";
        public static final String settingsFragment = "settingsFragment";
        public static final String statistic = "statistic";
        public static final String storyPager = "storyPager";
        public static final String sudoku = "sudoku";
        public static final String utils = "utils";
        public static final String webAbout = "webAbout";

        private log() {
        }
    }
}
