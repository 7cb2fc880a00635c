/*
 * Wraps one private SharedPreferences file and holds the key names the app stores under. Writes
 * use apply, so a value is visible to the next read at once while the disk write happens in the
 * background.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String PREFERENCES_NAME = "AccessControlPreferences";

    public static final String USERNAME = "USERNAME";
    /**
     * Read by OfflineUtils to build the Authorization header.
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String ACCESS_LEVEL = "ACCESS_LEVEL";
    public static final String CHOSEN_SESSION_ID = "CHOSEN_SESSION_ID";
    public static final String EVENT = "EVENT";
    public static final String EVENT_LIST = "EVENT_LIST";
    public static final String VALIDATION_SCREEN_TIMEOUT = "VALIDATION_SCREEN_TIMEOUT";
    /**
     * Read by OfflineUtils.runLooper as the delay in ms between syncs; when it is unset,
     * Utils.timeBetweenUpdatesOffline applies.
     */
    public static final String TIME_BETWEEN_UPDATES_OFFLINE_READS = "TIME_BETWEEN_UPDATES_OFFLINE_READS";
    public static final String ONLY_OFFLINE_READS = "ONLY_OFFLINE_READS";

    private static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context ctx, String key, String value) {
        get(ctx).edit().putString(key, value).apply();
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        return get(ctx).getString(key, defaultValue);
    }

    public static void saveInt(Context ctx, String key, int value) {
        get(ctx).edit().putInt(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type, so
     * each key must be saved and read with the same type.
     */
    public static int getInt(Context ctx, String key, int defaultValue) {
        return get(ctx).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        return get(ctx).getBoolean(key, defaultValue);
    }
}
