/*
 * Catalogues every previewable action with a stable string id, a title, an icon, a colour and the
 * option list that the options and selection screens turn into checked rows. The instance methods
 * take an index into options and decide that option's default check, heading, colour and
 * exclusivity by comparing the string id stored there. find maps a saved run's actionId back to
 * its constant. PATCHES, TOOLS and REBUILDS are fixed menus built from these constants.
 */
package dev.lansalor.app.simulation;

import android.content.Context;

import dev.lansalor.app.R;

/**
 * The actions that can be previewed. Each option is a string id; an action given no options has
 * its own title as the one option, which the options dialog turns into a yes/no confirmation.
 * Ids that start with "rebuild_" are rebuild actions.
 */
public enum SimulationAction {
    /**
     * Colours are packed ARGB ints with full alpha. Actions of one family share a colour, such as
     * 0xff00ffff for all the ad actions.
     */
    CUSTOM("custom", R.string.action_custom, R.drawable.lp_menu, 0xfffeeb9c,
            R.string.opt_custom_patch, R.string.opt_custom_signature, R.string.opt_custom_backup),
    ADS("ads", R.string.lp_contextads, R.drawable.lp_menu, 0xff00ffff),
    COMPONENTS("components", R.string.action_components, R.drawable.lp_menu, 0xffc5b5ff),
    REBUILD("rebuild", R.string.lp_createapk, R.drawable.lp_outline_extension_white_24, 0xff00ff73),
    ADS_PATCH("ads_patch", R.string.action_ads_patch, R.drawable.lp_menu, 0xff00ffff,
            R.string.opt_ads_activities, R.string.opt_ads_hosts),
    AD_ACTIVITIES("ad_activities", R.string.action_ad_activities, R.drawable.lp_menu, 0xff00ffff),
    DISABLE_AD_SERVICES("disable_ad_services", R.string.action_disable_ad_services, R.drawable.lp_remove, 0xff00ffff),
    ENABLE_AD_SERVICES("enable_ad_services", R.string.action_enable_ad_services, R.drawable.lp_run, 0xff00ffff),
    BLOCK_ADS("block_ads", R.string.action_block_ads, R.drawable.lp_remove, 0xff00ffff),
    UNBLOCK_ADS("unblock_ads", R.string.action_unblock_ads, R.drawable.lp_run, 0xff00ffff),
    CLEAR_HOSTS("clear_hosts", R.string.action_clear_hosts, R.drawable.lp_remove, 0xff00ffff),
    BACKUP_MENU("backup_menu", R.string.lp_contextbackup, R.drawable.lp_outline_settings_backup_restore_white_24, 0xfffeeb9c),
    BACKUP_APK("backup_apk", R.string.action_backup_apk, R.drawable.lp_outline_settings_backup_restore_white_24, 0xfffeeb9c),
    BACKUP_DATA("backup_data", R.string.action_backup_data, R.drawable.lp_outline_settings_backup_restore_white_24, 0xfffeeb9c),
    RESTORE("restore", R.string.action_restore, R.drawable.lp_context_restore, 0xfffeeb9c),
    MOVE_SD("move_sd", R.string.action_move_sd, R.drawable.lp_move_to, 0xffcccccc),
    MOVE_INTERNAL("move_internal", R.string.action_move_internal, R.drawable.lp_move_to, 0xffcccccc),
    MOVE_SYSTEM("move_system", R.string.action_move_system, R.drawable.lp_move_to, 0xfffd8617),
    MAKE_SYSTEM("make_system", R.string.action_make_system, R.drawable.lp_move_to, 0xfffd8617),
    INTEGRATE_UPDATE("integrate_update", R.string.action_integrate_update, R.drawable.lp_move_to, 0xfffd8617),
    CLONE("clone", R.string.action_clone, R.drawable.lp_round_scatter_plot_white_36, 0xff00bcd4),
    FREEZE("freeze", R.string.action_freeze, R.drawable.lp_star, 0xffa1c2f3),
    UNFREEZE("unfreeze", R.string.action_unfreeze, R.drawable.lp_star, 0xffa1c2f3),
    UNINSTALL("uninstall", R.string.lp_uninstallapp, R.drawable.lp_remove, 0xffff0055),
    /**
     * MULTI's id begins with "rebuild_", so it counts as a rebuild action even though its constant
     * name does not show it. Its options start with both licence modes, which mutuallyExclusive
     * keeps apart.
     */
    MULTI("rebuild_multi", R.string.action_multi, R.drawable.lp_outline_extension_white_24, 0xff00ff73,
            R.string.opt_license_auto, R.string.opt_license_inverse, R.string.opt_billing_emulation,
            R.string.opt_ads_activities),
    REBUILD_CUSTOM("rebuild_custom", R.string.action_rebuild_custom, R.drawable.lp_outline_extension_white_24, 0xff00ff73,
            R.string.opt_custom_patch, R.string.opt_custom_signature, R.string.opt_custom_backup),
    REBUILD_COMPONENTS("rebuild_components", R.string.action_rebuild_components, R.drawable.lp_outline_extension_white_24, 0xff00ff73),
    CLEAR_ALL_PURCHASES("clear_all_purchases", R.string.lp_remove_all_saved_purchases, R.drawable.lp_remove, 0xffc5b5ff),
    XPOSED("xposed", R.string.lp_xposed_settings, R.drawable.lp_outline_settings_white_24, 0xffcccccc),
    MAGISK("magisk", R.string.lp_manage_magisk_module_apps, R.drawable.lp_outline_settings_white_24, 0xffcccccc),
    MARKET_TEST("market_test", R.string.lp_mod_market_check, R.drawable.lp_info_app, 0xffcccccc),
    MARKET_INSTALL("market_install", R.string.lp_market_install, R.drawable.lp_run, 0xffcccccc),
    ODEX_SYSTEM("odex_system", R.string.lp_odex_all_system_app, R.drawable.lp_star, 0xfffd8617),
    REMOVE_FIXES("remove_fixes", R.string.lp_removefixes, R.drawable.lp_remove, 0xffcccccc),
    CLEAR_DALVIK("clear_dalvik", R.string.lp_cleardalvik, R.drawable.lp_remove, 0xffcccccc),
    DEFAULT_LOCATION("default_location", R.string.lp_set_default_to_install, R.drawable.lp_move_to, 0xffcccccc),
    BOOTLOADER("bootloader", R.string.lp_reboot_to_bootloader, R.drawable.lp_run, 0xffff0055),
    RECOVERY("recovery", R.string.lp_reboot_to_recovery, R.drawable.lp_run, 0xffff0055),
    REBOOT("reboot", R.string.lp_reboot, R.drawable.lp_run, 0xffff0055);

    /** The app menu of the patches panel. */
    public static final SimulationAction[] PATCHES = {CUSTOM, ADS, COMPONENTS, REBUILD};
    /** The app menu of the tools panel, before SimulationUi drops what the app's state rules out. */
    public static final SimulationAction[] TOOLS = {BACKUP_MENU, MOVE_SD, MOVE_INTERNAL, CLONE,
            MAKE_SYSTEM, MOVE_SYSTEM, INTEGRATE_UPDATE, FREEZE, UNFREEZE};
    /** The rebuild menu's entries. */
    public static final SimulationAction[] REBUILDS = {REBUILD_CUSTOM, MULTI, REBUILD_COMPONENTS};

    /**
     * Stored in each SimulationRun as actionId and looked up again through find. A saved id that
     * matches no constant makes find return null.
     */
    public final String id;
    public final int title;
    public final int icon;
    public final int color;
    /**
     * Never empty, because the constructor puts the title in when no options are given.
     */
    public final int[] options;

    SimulationAction(String id, int title, int icon, int color, int... options) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.color = color;
        // Example: ADS gets the options {R.string.lp_contextads}, a single option equal to its own
        // title.
        this.options = options.length == 0 ? new int[]{title} : options;
    }

    public String label(Context context) {
        return context.getString(title);
    }

    /**
     * option is an index into options, not a string id, and an index past the end throws. Only the
     * auto licence mode, the ad activities and the custom patch start checked.
     */
    public boolean defaultChecked(int option) {
        int value = options[option];
        return value == R.string.opt_license_auto || value == R.string.opt_ads_activities
                || value == R.string.opt_custom_patch;
    }

    /** The heading shown above the option, or 0 for none. */
    public int sectionBefore(int option) {
        // A heading marks where a group starts. In MULTI, index 0 gets the licence heading, 2 the
        // billing heading and 3 the ads heading, while index 1 gets none and so sits under the
        // licence heading.
        int value = options[option];
        return value == R.string.opt_license_auto ? R.string.section_license
                : value == R.string.opt_billing_emulation ? R.string.section_billing
                : value == R.string.opt_ads_activities ? R.string.section_ads : 0;
    }

    /** Options take the colours of the app list: licence green, billing violet, ads cyan. */
    public int optionColor(int option) {
        int value = options[option];
        // Every other option is drawn white.
        return value == R.string.opt_license_auto || value == R.string.opt_license_inverse ? 0xff00ff73
                : value == R.string.opt_billing_emulation ? 0xffc5b5ff
                : value == R.string.opt_ads_activities || value == R.string.opt_ads_hosts ? 0xff00ffff
                : 0xffffffff;
    }

    /** The two licence modes exclude each other. */
    public boolean mutuallyExclusive(int first, int second) {
        // Compares two indices. An index is never exclusive with itself, and only the pair of
        // licence modes returns true. Example: in MULTI, 0 and 1 give true and 0 and 2 give false.
        return first != second && license(options[first]) && license(options[second]);
    }

    private static boolean license(int option) {
        return option == R.string.opt_license_auto || option == R.string.opt_license_inverse;
    }

    /** The action with this id, or null. */
    public static SimulationAction find(String id) {
        // A linear scan over values(). A null id returns null, because equals is called on each
        // action's own id.
        for (SimulationAction action : values()) if (action.id.equals(id)) return action;
        return null;
    }

    /**
     * Resolves any string id. MenuActivity.selection uses it for option labels.
     */
    public static String text(Context context, int stringId) {
        return context.getString(stringId);
    }

    /** The description shown under an option, or 0 for none. */
    public static int description(int option) {
        // Takes a string id, unlike the instance methods, which take an index.
        return option == R.string.opt_license_inverse ? R.string.desc_license_inverse
                : option == R.string.opt_billing_emulation ? R.string.desc_billing_emulation
                : option == R.string.opt_ads_hosts ? R.string.desc_ads_hosts : 0;
    }
}
