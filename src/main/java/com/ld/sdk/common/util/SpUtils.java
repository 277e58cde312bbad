/*
 * Reads and writes ints in the app's default SharedPreferences; the tests read the stored plugin
 * version through it under the key pluginVersion.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default SharedPreferences.
 */
public class SpUtils {

    /**
     * @return the stored value, or 0 when unset
     */
    public static int getIntValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static void setIntValue(Context context, String key, int value) {
        // apply writes to disk in the background, but reads made afterwards in the same process
        // already see the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
