/*
 * Lazily created, process-wide holder of device and app data gathered once in its constructor:
 * version name and code, a build number parsed from the version name, a SHA-1 hash of the Wi-Fi
 * MAC address with a fixed suffix, the display size and the Android ID. getInstance uses
 * double-checked locking on a volatile field, so only the Context passed by the first caller is
 * used.
 */
package net.elnolor.replica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataManager {

    private static volatile MetaDataManager metaDataManager;
    private final String androidId;
    /**
     * If the package lookup fails, both version numbers stay 0 and the name stays null.
     */
    private int appVersionCode = 0;
    private int appVersionWithBranch = 0;
    private String appVersionName;
    private String hashUserId;

    private int displayWidth;
    private int displayHeight;

    private MetaDataManager(Context context) {
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Pattern p = Pattern.compile(".*\\..*\\.(\\d+)");
            Matcher m = p.matcher(appVersionName);
            appVersionWithBranch = m.find() ? Integer.parseInt(m.group(1)) : appVersionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Logger log = LoggerFactory.getLogger(S.log.rssManager);
            log.error("get package version error", e);
        }
        String macAddress = getMacAddress(context);
        // With no MAC address reported, hashUserId stays null.
        if (macAddress != null) {
            hashUserId = U.sha1Hash(macAddress + "SALT_PLACEHOLDER");
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

    }

    public static MetaDataManager getInstance(Context context) {
        MetaDataManager localInstance = metaDataManager;
        if (localInstance == null) {
            synchronized (RSSManager.class) {
                localInstance = metaDataManager;
                // The second check inside the lock stops two racing first callers from each
                // building an instance.
                if (localInstance == null) {
                    metaDataManager = localInstance = new MetaDataManager(context);
                }
            }
        }
        return localInstance;
    }

    private String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public int getAppVersionWithBranch() {
        return appVersionWithBranch;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }
}
