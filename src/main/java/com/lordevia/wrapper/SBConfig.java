/*
 * Reads two display flags from a private preferences file that the constructor opens once. Each
 * getter queries the live preferences, so values stored later in the same process are seen without
 * creating a new instance.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, read from the app's SharedPreferences file "SBConfig". The app writes
 * them itself.
 */
public class SBConfig {
    private static final String PREFS_NAME = "SBConfig";

    private final SharedPreferences preferences;

    public SBConfig(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isShowNotification() {
        // Defaults to true when no value has been stored under this key.
        return preferences.getBoolean("showNotification", true);
    }

    /**
     * Off by default: the overlay needs a permission that the user grants later.
     */
    public boolean isShowOverlayPopup() {
        return preferences.getBoolean("showOverlayPopup", false);
    }
}
