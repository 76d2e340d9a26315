/*
 * Stores and reads the app's settings in one private SharedPreferences file. put chooses the typed
 * setter from the value's runtime type, and get chooses the typed getter from the default's type.
 * A key must therefore be read with a default of the type it was written with, since
 * SharedPreferences throws ClassCastException when the stored type differs.
 */
package com.weldera.lightring;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in SharedPreferences; get returns the stored value in the type of its default.
 */
public class Utils {
    private static final String FILE_NAME = "light_ring";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else {
            // Any other value, including a Long or null, is stored as its String.valueOf text, so
            // null is kept as "null".
            editor.putString(key, String.valueOf(object));
        }
        // apply updates the in-memory map at once and writes to disk later, so a get right after
        // put already sees the value.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = preferences(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        }
        // A default that is neither Boolean nor Integer makes get return a String: a Long 5L
        // default reads back as "5".
        return sp.getString(key, String.valueOf(defaultObject));
    }

    /**
     * The app's name, shown as the notification's title.
     */
    public static String getTopTitleName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
