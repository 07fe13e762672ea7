package app.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;

public class DeviceInfo {

    /** The app's versionName from the manifest, e.g. "1.0.0". */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSoftVersion(Context context) {
        return getVersionName(context);
    }

    public static String getPhoneVersion() {
        return Build.MODEL;
    }

    /** The device IMEI; empty when the system refuses it to the app. */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** A system property such as ro.build.description; empty when unset. */
    public static String getSystemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            return (String) props.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId() {
        return getSystemProperty("ro.serialno");
    }

    /** The id a licence file names its device by. */
    public static String getLocalId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True on the SparkLite test terminal itself. */
    public static boolean isSparkLite(Context context) {
        return Build.MODEL.toLowerCase().contains("sparklite");
    }

    /** The hardware clock in ms since 1970, or -1 when it cannot be read. */
    public static long getDeviceTime() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/rtc/rtc0/since_epoch"))) {
            return Long.parseLong(reader.readLine().trim()) * 1000L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /** True when a server socket can bind host:port now. */
    public static boolean isPortAvailable(String host, int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName(host))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
