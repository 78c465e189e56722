package de.velnelix.gcodesimulator;

import android.content.Context;
import android.preference.PreferenceManager;

/** Typed getters on the default SharedPreferences; values may be stored typed or as text. */
public class Settings {
    public static String getPrefs(Context ctx, String key, String def) {
        Object v=PreferenceManager.getDefaultSharedPreferences(ctx).getAll().get(key);
        return v==null?def:v.toString();
    }
    public static int getPrefs(Context ctx, String key, int def) {
        return Integer.parseInt(getPrefs(ctx, key, String.valueOf(def)));
    }
    public static boolean getPrefs(Context ctx, String key, boolean def) {
        return Boolean.parseBoolean(getPrefs(ctx, key, String.valueOf(def)));
    }
}
