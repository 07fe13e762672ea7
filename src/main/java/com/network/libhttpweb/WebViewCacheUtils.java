package com.network.libhttpweb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.util.TimeZone;

/**
 * The WebView cache folders under the app's data folder (the path handed to HttpWebManager):
 * their growth during a load is sampled as the page's throughput.
 */
public class WebViewCacheUtils {
    /** Cache folders of the Chromium WebView. */
    private static final String[] CHROMIUM_DIRS = {"cache/WebView", "cache/org.chromium.android_webview", "app_webview/Cache"};
    /** Cache folders of the Huawei (HWS) WebView. */
    private static final String[] HWS_DIRS = {"cache/hws_webview", "app_hws_webview/Cache"};

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long getChromiumCacheSize(String dataPath) {
        return sizeOf(dataPath, CHROMIUM_DIRS);
    }

    public static long getHwsCacheSize(String dataPath) {
        return sizeOf(dataPath, HWS_DIRS);
    }

    /** Empties both WebViews' cache folders, so the next load starts from nothing. */
    public static void clearAllCaches(String dataPath) {
        for (String dir : CHROMIUM_DIRS) {
            deleteContents(new File(dataPath, dir));
        }
        for (String dir : HWS_DIRS) {
            deleteContents(new File(dataPath, dir));
        }
    }

    public static void sendHandlerMessage(Handler handler, int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /** The default time zone's offset from UTC now, in milliseconds. */
    public static long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    private static long sizeOf(String dataPath, String[] dirs) {
        long total = 0;
        for (String dir : dirs) {
            total += sizeOf(new File(dataPath, dir));
        }
        return total;
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
