/*
 * Holds the fixed, ordered list of toolbox rows. Each row pairs a title string resource with a
 * screen name to open, a single simulation action, or a group of actions passed as varargs. Some
 * rows, such as the ad-free one, have no screen and no single action, only a group. Each call to
 * rows() builds new row objects.
 */
package dev.lansalor.app.ui;

import dev.lansalor.app.R;
import dev.lansalor.app.simulation.SimulationAction;

import java.util.Arrays;
import java.util.List;

final class ToolboxCatalog {
    /**
     * screen names a destination such as "back" or "batch" and may be null; action is null when
     * the row opens a screen; actions is an empty array when no extra actions are passed.
     */
    static final class Row { final int title; final String screen; final SimulationAction action; final SimulationAction[] actions;
        Row(int title, String screen, SimulationAction action, SimulationAction... actions) { this.title = title; this.screen = screen; this.action = action; this.actions = actions; } }
    static List<Row> rows() {
        // Arrays.asList returns a fixed-size list, so callers can read or replace entries but
        // cannot add or remove rows.
        return Arrays.asList(
                new Row(R.string.lp_back, "back", null),
                new Row(R.string.lp_bootview, "boot", null),
                new Row(R.string.lp_context_batch_operations, "batch", null, SimulationAction.BACKUP_APK, SimulationAction.BACKUP_DATA, SimulationAction.MOVE_SD, SimulationAction.MOVE_INTERNAL, SimulationAction.UNINSTALL, SimulationAction.FREEZE, SimulationAction.UNFREEZE),
                new Row(R.string.lp_toolbar_adfree, null, null, SimulationAction.DISABLE_AD_SERVICES, SimulationAction.ENABLE_AD_SERVICES, SimulationAction.BLOCK_ADS, SimulationAction.UNBLOCK_ADS, SimulationAction.CLEAR_HOSTS),
                new Row(R.string.lp_remove_all_saved_purchases, null, SimulationAction.CLEAR_ALL_PURCHASES),
                new Row(R.string.lp_dirbinder, "binder", null),
                new Row(R.string.lp_corepatches, "core", null),
                new Row(R.string.lp_xposed_settings, null, SimulationAction.XPOSED),
                new Row(R.string.lp_manage_magisk_module_apps, null, SimulationAction.MAGISK),
                new Row(R.string.lp_mod_market_check, null, SimulationAction.MARKET_TEST),
                new Row(R.string.lp_market_install, null, SimulationAction.MARKET_INSTALL),
                new Row(R.string.lp_odex_all_system_app, null, SimulationAction.ODEX_SYSTEM),
                new Row(R.string.lp_removefixes, null, SimulationAction.REMOVE_FIXES),
                new Row(R.string.lp_cleardalvik, null, SimulationAction.CLEAR_DALVIK),
                new Row(R.string.lp_set_default_to_install, null, SimulationAction.DEFAULT_LOCATION),
                new Row(R.string.lp_reboot_to_bootloader, null, SimulationAction.BOOTLOADER),
                new Row(R.string.lp_reboot_to_recovery, null, SimulationAction.RECOVERY),
                new Row(R.string.lp_reboot, null, SimulationAction.REBOOT));
    }
}
