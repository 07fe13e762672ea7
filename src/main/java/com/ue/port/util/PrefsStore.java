/*
 * Lazily created singleton over the package's private preferences file, holding the last license
 * fetch time and a privacy-policy flag as strings.
 */
package com.ue.port.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs = null;
    private static PrefsStore prefsStore = null;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static PrefsStore getInstance(Context context) {
        if (prefsStore == null) {
            prefsStore = new PrefsStore(context);
        }
        return prefsStore;
    }

    private void putValue(String key, String value) {
        if (!prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
        // commit writes synchronously, so the value is on disk before the method returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * An absent key is first stored as an empty string, so a missing value and an empty one both
     * read back as empty.
     */
    private String getValue(String key) {
        if (!prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, "");
            editor.commit();
        }
        return prefs.getString(key, "");
    }

    private static final String KEY_LAST_POWER_TIME = "last_power_time";
    private static final String KEY_PRIVACY_POLICY_READ = "read_privacy_policy";

    public String getLastPowerTime() {
        return getValue(KEY_LAST_POWER_TIME);
    }

    public void setLastPowerTime(String value) {
        putValue(KEY_LAST_POWER_TIME, value);
    }

    /**
     * Anything other than the exact string true, including the empty default, counts as not read.
     */
    public boolean isPrivacyPolicyRead() {
        return "true".equals(getValue(KEY_PRIVACY_POLICY_READ));
    }

    public void setPrivacyPolicyRead() {
        putValue(KEY_PRIVACY_POLICY_READ, "true");
    }
}
