/*
 * Describes the Settings screen as data. rows returns a fixed list of Row values built through
 * small factory methods, and a screen renders each row by its Kind, reading and writing its key
 * through AppSettings. Keys and defaults here must match the ones AppSettings and its readers use.
 */
package dev.lansalor.app.settings;

import dev.lansalor.app.R;

import java.util.Arrays;
import java.util.List;

/** The rows of the Settings screen, in display order. */
public final class SettingsCatalog {
    /** CHOICE rows expand into their choices; the other kinds act on a tap. */
    public enum Kind { SECTION, CHECK, CHOICE, ACTION, BACK }

    /**
     * One row of the screen. Fields that a kind does not use stay null, false or 0.
     */
    public static final class Row {
        public final Kind kind;
        public final String key;
        /**
         * A string resource id, not the text itself.
         */
        public final int title;
        /**
         * Used only by CHECK rows.
         */
        public final boolean defaultValue;
        /** For CHOICE rows: the choices' string ids; choice i stores firstValue + i. */
        public final int[] choices;
        public final int firstValue;
        /**
         * The default stored number for CHOICE rows, on the same scale as firstValue. Example:
         * "orientstion" starts at 1 and defaults to 3, which is its third choice.
         */
        public final int defaultNumber;

        private Row(Kind kind, String key, int title, boolean defaultValue, int firstValue,
                    int defaultNumber, int... choices) {
            this.kind = kind;
            this.key = key;
            this.title = title;
            this.defaultValue = defaultValue;
            this.firstValue = firstValue;
            this.defaultNumber = defaultNumber;
            // The varargs array is kept as passed. Rows built without choices get an empty array,
            // not null.
            this.choices = choices;
        }
    }

    private SettingsCatalog() {}

    private static Row section(int title) { return new Row(Kind.SECTION, null, title, false, 0, 0); }
    private static Row check(String key, int title, boolean defaultValue) { return new Row(Kind.CHECK, key, title, defaultValue, 0, 0); }
    private static Row action(int title) { return new Row(Kind.ACTION, null, title, false, 0, 0); }
    private static Row choice(String key, int title, int firstValue, int defaultNumber, int... choices) {
        return new Row(Kind.CHOICE, key, title, false, firstValue, defaultNumber, choices);
    }

    /**
     * Builds a new fixed-size list on each call, so rows can't be added or removed. Example:
     * "viewsize" stores 0, 1 or 2 and defaults to 1, in line with AppSettings.textSize.
     */
    public static List<Row> rows() {
        return Arrays.asList(
                section(R.string.settings_section_list),
                choice("viewsize", R.string.settings_text_size, 0, 1, R.string.settings_small,
                        R.string.settings_medium, R.string.settings_large),
                choice("sortby", R.string.settings_sort, 0, 0, R.string.settings_sort_name,
                        R.string.settings_sort_package, R.string.settings_sort_update),
                check("no_icons", R.string.settings_no_icons, false),
                action(R.string.lp_days_on_up),
                section(R.string.settings_section_categories),
                check("lvlapp", R.string.settings_show_license, true),
                check("adsapp", R.string.settings_show_ads, true),
                check("noneapp", R.string.settings_show_none, true),
                check("systemapp", R.string.settings_show_system, true),
                section(R.string.settings_section_app),
                choice("orientstion", R.string.settings_orientation, 1, 3,
                        R.string.settings_landscape, R.string.settings_portrait,
                        R.string.settings_sensor),
                check("confirm_exit", R.string.settings_confirm_exit, true),
                action(R.string.lp_langmenu),
                action(R.string.lp_dir_change),
                action(R.string.lp_change_lp_name),
                action(R.string.lp_reset_dialog_settings),
                action(R.string.lp_import_settings),
                action(R.string.lp_export_settings),
                section(R.string.settings_section_about),
                action(R.string.lp_help),
                action(R.string.lp_aboutmenu),
                action(R.string.lp_update_lp),
                action(R.string.lp_sendlog),
                new Row(Kind.BACK, null, R.string.lp_back, false, 0, 0));
    }
}
