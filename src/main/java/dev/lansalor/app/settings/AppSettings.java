/*
 * Wraps one private SharedPreferences file with typed getters and setters, plus named accessors
 * for the keys the list reads. The defaults passed here match the ones SettingsCatalog shows, such
 * as 1 for "viewsize" and 0 for "sortby".
 */
package dev.lansalor.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import dev.lansalor.app.data.InstalledApp;

import java.util.Map;

/** The app's preferences, kept in one SharedPreferences file. */
public final class AppSettings {
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("lp_settings", Context.MODE_PRIVATE);
    }

    public String text(String key, String def) { return preferences.getString(key, def); }
    public int number(String key, int def) { return preferences.getInt(key, def); }
    public boolean bool(String key, boolean def) { return preferences.getBoolean(key, def); }
    /**
     * Each put opens its own editor and commits through apply, which returns at once and writes in
     * the background.
     */
    public void put(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }
    public void put(String key, int value) { preferences.edit().putInt(key, value).apply(); }
    public void put(String key, String value) { preferences.edit().putString(key, value).apply(); }

    /** Every stored value by key. */
    public Map<String, ?> snapshot() { return preferences.getAll(); }

    /** 0 small, 1 medium, anything else large. */
    public int textSize() { return number("viewsize", 1); }

    /** One of AppListQuery's sort orders. */
    public int sortOrder() { return number("sortby", 0); }

    public boolean noIcons() { return bool("no_icons", false); }

    /**
     * System apps show only while "systemapp" is on. Other apps show when a category they belong
     * to is on: licence check ("lvlapp"), ads ("adsapp"), or neither of those ("noneapp").
     */
    public boolean showCategory(InstalledApp app) {
        // Hiding system apps overrides every category. Example: a system app with a licence check
        // is hidden while "systemapp" is off, even with "lvlapp" on.
        if (app.system && !bool("systemapp", true)) return false;
        // An app with both the licence and the ads flag shows when either category is on. The
        // billing flag plays no part, so a billing-only app falls under "noneapp".
        return app.license && bool("lvlapp", true) || app.ads && bool("adsapp", true)
                || !app.license && !app.ads && bool("noneapp", true);
    }
}
