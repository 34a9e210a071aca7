package sdk.core.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat's stored values, over one SharedPreferences file. init() must run first; puts are
 * written by apply().
 */
public final class Prefs {
    private static final String FILE_NAME = "helpchatter";
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private Prefs() {
    }

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = null;
    }

    /** 0 when the key was never written. */
    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    /** "" when the key was never written. */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putInt(String key, int value) {
        edit().putInt(key, value);
    }

    public static void putString(String key, String value) {
        edit().putString(key, value);
    }

    public static void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private static SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
