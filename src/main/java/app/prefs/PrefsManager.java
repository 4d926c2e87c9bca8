/*
 * Wraps one private SharedPreferences file in a lazily created singleton. The first getInstance
 * call stores its context, and that context serves the rest of the process; contexts passed in
 * later calls are ignored. Missing keys read as -1 for ints, null for strings and an empty list
 * for lists. A list is saved as one string with its items joined by "‼". Each put goes through one
 * shared editor and commits synchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PrefsManager {
    private static PrefsManager instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static Context appContext;

    public static PrefsManager getInstance(Context applicationContext) {
        if (instance == null) {
            appContext = applicationContext;
            instance = new PrefsManager();
        }
        return instance;
    }

    private PrefsManager() {
        String name = "qr_bar";

        prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);

        PreferenceManager.getDefaultSharedPreferences(appContext);

        // One editor is reused by every put method, and each put commits at once instead of
        // batching.
        editor = prefs.edit();
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns -1 when the key is missing, so a stored -1 reads the same as an absent key.
     */
    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> result = new ArrayList<>();

        String string = getString(key);
        if (string != null) {
            // A stored "a‼b" is read back as [a, b].
            result = new ArrayList<>(Arrays.asList(string.split("‼")));
        }
        return result;
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void putStringList(String key, ArrayList<String> value) {
        // Items are joined with "‼"; any occurrence inside an item is replaced so it can't split it
        if ((value != null) && (!value.isEmpty())) {
            String string = "";
            for (String line : value) {
                if (line.contains("‼")) {
                    // An item "x‼y" is stored as "x!!y", so it reads back changed rather than
                    // split into two items.
                    line = line.replace("‼", "!!");
                }
                if (string.isEmpty()) {
                    string = line;
                } else {
                    // For example, [a, b, c] becomes "a‼b‼c".
                    string += "‼" + line;
                }
            }
            putString(key, string);
        } else {
            // An empty list is cleared like null, so the old list does not come back.
            putString(key, null);
        }
    }
}
