package app.base.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ScreenUtils {
    /** Time of day stamped on cell records. */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Up to two decimals, none when the value is whole: -95.0 gives "-95", 12.345 gives "12.35". */
    public static String formatValue(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    /** The value times scale, e.g. 2500000 bit/s with 1e-06 gives "2.5". */
    public static String formatScaled(double value, float scale) {
        return formatValue(value * scale);
    }

    /** Where value lies between min (0) and max (100): -85 between -140 and -30 gives 50. */
    public static double toProgress(int value, int max, int min) {
        return (value - min) * 100.0 / (max - min);
    }

    /** A byte count in B, KB, MB or GB, e.g. 1536 gives "1.5KB". */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return formatValue(value) + units[unit];
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }
}
