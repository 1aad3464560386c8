/*
 * Resolves replaceable icons and the navigation menu for the app. Each icon is looked up as a PNG
 * in the toolbar folder, first with the screen-density suffix and then without it, and falls back
 * to its bundled drawable resource; the bitmap that wins is cached under the icon's file name
 * until clear() is called. The singleton's constructor fixes the suffix and decode density from
 * the display, extracts a bundled toolbar archive when the folder does not exist yet, and installs
 * a default menu. loadMenuAsync later parses the menu file off the UI thread and merges it with
 * that default.
 */
package net.elnolor.replica;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import net.elnolor.replica.model.SFont;
import net.elnolor.replica.model.SMenu;
import net.elnolor.replica.model.SMenuItem;
import net.elnolor.replica.parser.NavigationMenuParser;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceableIconManager {

    /**
     * Each constant pairs a base file name, looked up in the toolbar folder, with a fallback
     * drawable resource; a resource of 0 means there is no fallback, so such icons yield a bitmap
     * only when a matching file exists.
     */
    public static enum ICON implements ReplaceableIcon {
        ISSUES("issues", R.drawable.icon_date),
        SECTIONS("sections", R.drawable.icon_page),
        PAGES("pages", R.drawable.icon_pages),
        NEWS("news", R.drawable.icon_breakingnews),
        SEARCH("search", R.drawable.ic_menu_search),
        HELP("help", R.drawable.icon_about),
        GALLERY("gallery", R.drawable.gfx_gallery),
        PLUS("plus", R.drawable.gfx_plus_sign),
        PLAY("play", R.drawable.icon_video_ena),
        CAN_NOT_PLAY("cantplay", R.drawable.icon_video_dis),
        CALENDAR( "calendar", R.drawable.icon_date),
        PUBLICATIONS("publications", R.drawable.icon_pubs),
        CLASSIFIEDS("classifieds", R.drawable.ico_classified),
        DAILY_DEALS("daily_deals", R.drawable.icon_daily_deals),
        TRASH("trash", R.drawable.ic_menu_delete),
        FRONT_SIZE("front_size", R.drawable.icon_font_size),
        SHARE( "share", R.drawable.icon_share),
        PUZZLES("puzzles", R.drawable.icon_puzzles),
        ARTICLES("articles", R.drawable.articles),
        MAIL("mail", 0),
        STORY2LOGO_MON_SAT("Story2LogoMonSat", 0),
        STORY2LOGO_SUN("Story2LogoSun", 0),
        FONT_SIZE_SMALL("fontSizeSmall", 0),
        FONT_SIZE_NORMAL("fontSizeNormal", 0),
        FONT_SIZE_LARGE("fontSizeLarge", 0),
        TOOLBAR_BACKGROUND("toolbarBackground", R.drawable.toolbar_background),
        AUDIO("audio", R.drawable.player),
        ISSUES_NAVIGATION_DRAWER("ic_issues_nd", R.drawable.ic_nav_item),
        BACKGROUND_NAVIGATION_DRAWER_ITEM("drawerItemBackground", R.drawable.ic_nav_item_back),
        VIDEO_TOOLBAR_BUTTON("videoToolbarIcon", R.drawable.play),
        WEBSITE_TOOLBAR_BUTTON("websiteToolbarIcon", R.drawable.play),
        JUMP("jumpline", 0);

        private final String fileName;
        private final int defaultIconResource;

        ICON(String fileName, int defaultIconResource) {
            this.fileName = fileName;
            this.defaultIconResource = defaultIconResource;
        }

        public String getFileName() {
            return fileName;
        }

        public int getDefaultIconResource() {
            return defaultIconResource;
        }
    }

    /**
     * Builds an icon that is not in the enum; with a null file name, lookup skips the toolbar
     * folder and the cache and goes straight to the default resource.
     */
    public static ReplaceableIcon create(String fileName, int defaultIconResource) {
        return new ReplaceableIconImpl(fileName, defaultIconResource);
    }

    private static class ReplaceableIconImpl implements ReplaceableIcon {
        private final String fileName;
        private final int defaultIconResource;

        public ReplaceableIconImpl(String fileName, int defaultIconResource) {
            this.fileName = fileName;
            this.defaultIconResource = defaultIconResource;
        }

        public String getFileName() {
            return fileName;
        }

        public int getDefaultIconResource() {
            return defaultIconResource;
        }
    }

    private static volatile ReplaceableIconManager instance;

    /**
     * Double-checked locking on the volatile field creates one instance; only the first caller's
     * context sets the folder and density, and contexts passed later are ignored.
     */
    public static ReplaceableIconManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RSSManager.class) {
                if (instance == null) {
                    instance = new ReplaceableIconManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by the icon's base file name, without suffix or extension, so icons sharing a file
     * name share one entry; it also keeps bitmaps decoded from default resources.
     */
    private final Map < String, Bitmap > cache;
    private Logger logger;
    private final String toolbarFolder;
    /**
     * Chosen together with densityDpi in the constructor: the suffix picks the file variant and
     * densityDpi tells the decoder what density that file was drawn for.
     */
    private final String toolbarSuffix;
    private final int densityDpi;

    private ReplaceableIconManager(Context context) {
        logger = LoggerFactory.getLogger(S.log.rssManager);
        cache = new ConcurrentHashMap< String, Bitmap >(ICON.values().length);
        toolbarFolder = FileStructure.getInstance(context).getToolbarFolder();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            toolbarSuffix = "@3x";
            densityDpi = DisplayMetrics.DENSITY_XHIGH;
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            toolbarSuffix = "@2x";
            densityDpi =  DisplayMetrics.DENSITY_HIGH;
        } else {
            toolbarSuffix = "";
            densityDpi =  DisplayMetrics.DENSITY_DEFAULT;
        }

        String toolbarFolder = FileStructure.getInstance(context).getToolbarFolder();
        // getIdentifier returns 0 when the app bundles no raw resource named toolbar. Extraction
        // runs only while the folder is absent, so files already in the folder are never
        // overwritten by the bundled archive.
        int resId = context.getResources().getIdentifier("toolbar", "raw", context.getPackageName());
        if (!FileHelpers.exists(toolbarFolder) && resId != 0) {
            logger.info("extracting toolbar.zip from resources");
            FileHelpers.createDirectories(toolbarFolder);
            ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(context.getResources().openRawResource(resId)));
            try {
                ZipHelpers.extract(inputStream, toolbarFolder);
            } catch (IOException e) {
                logger.error("Error extracting toolbar.zip", e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Error closing stream", e);
                }
            }
        }

        // The menu starts as the default so getMenu has a value before any asynchronous load
        // finishes.
        menu = createDefault();
    }

    /**
     * Returns a new set on every call, so merging in loadMenuAsync never alters the items of the
     * menu currently in use.
     */
    private static SMenu createDefault() {
        Set<SMenuItem> menuItems = new LinkedHashSet<SMenuItem>();
        menuItems.add(new SMenuItem(ICON.ISSUES_NAVIGATION_DRAWER, "Past Issues", null, SMenuItem.Type.SELECT_ISSUES, null, ICON.BACKGROUND_NAVIGATION_DRAWER_ITEM));
        return new SMenu(new SFont("sans-serif", 12.0f, 343838), menuItems);
    }

    private SMenu menu;

    public SMenu getMenu() {
        return menu;
    }

    /**
     * Parses the menu file in the background; the merge and the field update happen in
     * onPostExecute on the UI thread, and ifSucceedRun may be null.
     */
    public void loadMenuAsync(final Context context, final Runnable ifSucceedRun) {
        final FileStructure fileStructure = FileStructure.getInstance(context);
        new AsyncTask<Void, Void, SMenu>() {
            @Override
            protected SMenu doInBackground(Void... voids) {
                return NavigationMenuParser.parse(new File(fileStructure.menu()));
            }

            @Override
            protected void onPostExecute(SMenu newMenu) {
                // A failed or empty parse leaves the current menu untouched and does not run the
                // callback.
                if (newMenu == null) {
                    return;
                }

                Set<SMenuItem> newMenuItems = new LinkedHashSet<SMenuItem>();
                newMenuItems.addAll(createDefault().getMenuItems());
                // Set.add does not replace an equal element, so an equal one is removed first; the
                // parsed item then wins and moves to the end. Example: defaults [PastIssues],
                // parsed [A, PastIssues'] gives [A, PastIssues'].
                for (SMenuItem item : newMenu.getMenuItems()) {
                    if (newMenuItems.contains(item)) {
                        newMenuItems.remove(item);
                    }
                    newMenuItems.add(item);
                }

                // The font always comes from the parsed menu, while the default items survive
                // unless the parsed ones replace them.
                menu = new SMenu(newMenu.getFont(), newMenuItems);

                if (ifSucceedRun != null) {
                    ifSucceedRun.run();
                }
            }
        }.execute();
    }

    /**
     * The getDrawable branch handles the cases where no bitmap was produced, for example a default
     * resource that BitmapFactory cannot decode because it is not a bitmap image.
     */
    public Drawable getIconDrawable(Context context, ReplaceableIcon icon) {
        Bitmap bm = getIconBitmap(context, icon);
        return bm != null
                ? new BitmapDrawable(context.getResources(), bm)
                : context.getResources().getDrawable(icon.getDefaultIconResource());
    }

    public Bitmap getIconBitmap(Context context, ReplaceableIcon icon) {
        Bitmap bitmap = null;

        if (icon.getFileName() != null) {
            String fileName = icon.getFileName() + toolbarSuffix;
            String filePath = toolbarFolder + File.separator + fileName + ".png";

            // A cache hit returns whatever source won before, so files added later are picked up
            // only after clear().
            if (cache.containsKey(icon.getFileName())) {
                return cache.get(icon.getFileName());
            }

            try {
                bitmap = getIconBitmap(context, filePath, densityDpi);
                if (bitmap != null) {
                    logger.info("For icon {} using file {}", icon, filePath);
                }
            } catch (IOException e) {
                logger.info("Icon file ({}) does not exist, trying icon without suffix", filePath);
            }

            // This fallback also covers a suffixed file that exists but cannot be decoded, because
            // the decoder then returns null instead of throwing.
            if (bitmap == null) {
                try {
                    filePath = toolbarFolder + File.separator + icon.getFileName() + ".png";
                    bitmap = getIconBitmap(context, filePath, densityDpi);
                    if (bitmap != null) {
                        logger.info("For icon {} using file {}", icon, filePath);
                    }
                } catch (IOException e) {
                    logger.info("Icon file ({}) does not exist, using default icon", filePath);
                }
            }
        }

        if (bitmap == null) {
            if (icon.getDefaultIconResource() != 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), icon.getDefaultIconResource());
            }
        }

        // the cache does not accept null keys
        if (bitmap != null && icon.getFileName() != null) {
            cache.put(icon.getFileName(), bitmap);
        }

        return bitmap;
    }

    /**
     * Throws IOException when the file cannot be opened, for example when it is missing, and
     * returns null when the bytes are not a decodable image; the stream is closed in either case.
     */
    private Bitmap getIconBitmap(Context context, String filePath, int densityDpi) throws IOException {
        TypedValue value = new TypedValue();
        // decodeResourceStream takes this density as the source density and scales the result to
        // the display density of the resources. An @3x file read as 320 on a 480 dpi screen is
        // scaled by 1.5.
        value.density = densityDpi;

        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath));
            return BitmapFactory.decodeResourceStream(context.getResources(),
                    value,
                    stream,
                    new Rect(),
                    options);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Indexed by font size minus one: 1 is small, 2 is normal and 3 is large.
     */
    private static ICON[] FONT_SIZE_ICONS = new ICON[] {
            ICON.FONT_SIZE_SMALL,
            ICON.FONT_SIZE_NORMAL,
            ICON.FONT_SIZE_LARGE
    };

    /**
     * fontSize must be 1 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public Bitmap getFontSizeIconBitmap(Context context, int fontSize) {
        return getIconBitmap(context, FONT_SIZE_ICONS[fontSize - 1]);
    }

    /**
     * Drops every cached bitmap so the next lookup reads the toolbar folder and resources again,
     * for example after its files change.
     */
    void clear() {
        cache.clear();
        logger.info("Icon cache is cleared");
    }
}
