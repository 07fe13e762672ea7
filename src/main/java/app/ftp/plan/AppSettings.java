package app.ftp.plan;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide state. Run states live in memory for the process. What later launches rely on (assets
 * copied, root, licence date) is kept in the application's shared preferences "app_settings".
 * States of the links: 0 on/running, 1 off (server, center service); test: 0 idle, 1 running,
 * 2 stopping; connect states: 1 connected, 0 not, -1 port in use.
 */
public class AppSettings {
    private static AppSettings instance = null;

    private int testState = 0;
    private int serverState = 1;
    private int centerServiceState = 1;
    private int adbConnectState = 0;
    private int wifiConnectState = 0;
    private int status = -1;
    private boolean traceOpen = false;
    private String ueName = "";
    private String address = "";

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setTestState(int state) {
        testState = state;
    }

    public boolean isIdle() {
        return testState == 0;
    }

    public boolean isTestRunning() {
        return testState == 1;
    }

    public boolean isTestStopping() {
        return testState == 2;
    }

    public boolean isTesting() {
        return testState != 0;
    }

    /** 0 while a speed test runs, 1 otherwise, like the link states. */
    public int getSpeedTestState() {
        return isIdle() ? 1 : 0;
    }

    public int getServerState() {
        return serverState;
    }

    public void setServerState(int state) {
        serverState = state;
    }

    public int getCenterServiceState() {
        return centerServiceState;
    }

    public void setCenterServiceState(int state) {
        centerServiceState = state;
    }

    public int getAdbConnectState() {
        return adbConnectState;
    }

    public void setAdbConnectState(int state) {
        adbConnectState = state;
    }

    public int getWifiConnectState() {
        return wifiConnectState;
    }

    public void setWifiConnectState(int state) {
        wifiConnectState = state;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRooted() {
        return prefs().getBoolean("rooted", false);
    }

    public void setRooted(boolean rooted) {
        prefs().edit().putBoolean("rooted", rooted).commit();
    }

    /** Controller commands run in a shell only on a rooted device. */
    public boolean isShellEnabled() {
        return isRooted();
    }

    public boolean isAssetsCopied() {
        return prefs().getBoolean("assets_copied", false);
    }

    public void setAssetsCopied(boolean copied) {
        prefs().edit().putBoolean("assets_copied", copied).commit();
    }

    public void setLicense(String license) {
        prefs().edit().putString("license", license).commit();
    }

    /** The licence's last day, yyyyMMdd, stored once the licence named this product and device. */
    public void setLimitDate(String limitDate) {
        prefs().edit().putString("limit_date", limitDate).commit();
    }

    /** True while a stored licence date has not passed. */
    public boolean isLicensed() {
        String limit = prefs().getString("limit_date", "");
        try {
            Date end = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(limit + "235959");
            return end.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /** The licence's last day while it is in force, else "". */
    public String getLicenseTime() {
        return isLicensed() ? prefs().getString("limit_date", "") : "";
    }

    public String getCopyrightTime() {
        return getLicenseTime();
    }

    public void setTraceOpen(boolean open) {
        traceOpen = open;
    }

    public String getUeName() {
        return ueName;
    }

    public void setUeName(String name) {
        ueName = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
