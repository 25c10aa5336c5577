/*
 * Robolectric tests for SettingsActivity, whose ExpandableListView has one SettingsCatalog.Row per
 * group. Each test taps rows, then reads the result from an AppSettings instance, and for some
 * settings it also launches MainActivity to see the effect. tap finds a group by key, or by title
 * resource when the key is null. pick expands a choice row and clicks one of its child views. edit
 * types into the dialog's field and presses yes. Export and import go through document-picker
 * intents, with streams registered on the shadow content resolver.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.dialog;
import static dev.lansalor.app.ui.TestHost.install;
import static dev.lansalor.app.ui.TestHost.message;
import static dev.lansalor.app.ui.TestHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dev.lansalor.app.R;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.settings.AppSettings;
import dev.lansalor.app.settings.SettingsCatalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Reads the same stored settings that the activity writes, so a tap's result is visible here
     * without reopening anything.
     */
    private final AppSettings settings = new AppSettings(TestHost.context());

    /** Settings as the drawer's Settings row starts it. */
    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static SettingsActivity open() { return open(new Intent(TestHost.context(), SettingsActivity.class)); }

    /** Taps the row with this key, or with this title when key is null. */
    private static void tap(SettingsActivity screen, String key, int title) {
        ExpandableListView list = screen.findViewById(R.id.menu_list);
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            SettingsCatalog.Row row = (SettingsCatalog.Row) list.getExpandableListAdapter().getGroup(group);
            // When key is null the title resource ids are compared as ints; the title argument is
            // ignored when a key is given.
            if (key != null ? key.equals(row.key) : row.title == title) {
                // A group's flat position shifts once an earlier group is expanded, so it is
                // computed from the packed position and not taken as the group index.
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
                TestHost.idle();
                return;
            }
        }
        // Fails the test with the key and title that matched no row.
        throw new AssertionError(key + " " + title);
    }

    /** Expands the choice row and picks a choice. */
    private static void pick(SettingsActivity screen, String key, int choice) {
        // The tap expands the row; the unbounded loop below then ends because tap has already
        // thrown if the key is missing.
        tap(screen, key, 0);
        ExpandableListView list = screen.findViewById(R.id.menu_list);
        for (int group = 0; ; group++)
            if (key.equals(((SettingsCatalog.Row) list.getExpandableListAdapter().getGroup(group)).key)) {
                assertTrue(list.isGroupExpanded(group));
                // The child view is built fresh, with a null convertView, and clicked, so the
                // choice takes effect through the listener that the adapter sets on it.
                list.getExpandableListAdapter().getChildView(group, choice, false, null, list).performClick();
                return;
            }
    }

    /**
     * The field is the first child of the dialog's message_layout, and yes stores it.
     */
    private static void edit(String value) {
        ((EditText) ((LinearLayout) dialog().findViewById(R.id.message_layout)).getChildAt(0)).setText(value);
        press(R.id.button_yes);
    }

    /**
     * Group items are InstalledApp, so the check matches on label.
     */
    private static boolean lists(MainActivity main, String label) {
        ExpandableListView list = main.findViewById(R.id.explistapps);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            if (((InstalledApp) list.getExpandableListAdapter().getGroup(i)).label.equals(label)) return true;
        return false;
    }

    @Test
    public void checkRowsToggleAndTakeEffectOnTheList() {
        install("com.example.sys", "Sys app", ApplicationInfo.FLAG_SYSTEM, 0);
        SettingsActivity screen = open();
        tap(screen, "confirm_exit", 0);
        // confirm_exit defaults to true, so one tap stores false.
        assertFalse(settings.bool("confirm_exit", true));
        tap(screen, "no_icons", 0);
        // After these taps icons are hidden and the system app drops out of the main list.
        tap(screen, "systemapp", 0);
        assertTrue(settings.noIcons());
        MainActivity main = TestHost.launch().get();
        assertFalse(lists(main, "Sys app"));
        ExpandableListView list = main.findViewById(R.id.explistapps);
        // With no_icons on, the row view has no imgIcon view at all.
        assertNull(list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.imgIcon));
        main.getOnBackPressedDispatcher().onBackPressed();
        // With confirm_exit off, back finishes MainActivity directly.
        assertTrue(main.isFinishing());

        tap(screen, "confirm_exit", 0);
        // A second tap turns each setting back on, so back now asks first and only yes finishes.
        tap(screen, "systemapp", 0);
        main = TestHost.launch().get();
        assertTrue(lists(main, "Sys app"));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        press(R.id.button_yes);
        assertTrue(main.isFinishing());
    }

    @Test
    public void choiceRowsStoreTheirChoiceAndOrientationAppliesAtOnce() {
        SettingsActivity screen = open();
        pick(screen, "orientstion", 0);
        // Choice 0 of "orientstion" is stored as 1 and is applied to the settings screen at once,
        // as landscape.
        assertEquals(1, settings.number("orientstion", 3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        pick(screen, "viewsize", 2);
        // viewsize choice 2 maps to TextAppearance_Large through BaseActivity.textAppearance.
        assertEquals(android.R.style.TextAppearance_Large, BaseActivity.textAppearance(settings));
        pick(screen, "sortby", 1);
        assertEquals(1, settings.sortOrder());
    }

    @Test
    public void languageComesBackInTheChosenLocale() {
        SettingsActivity screen = open();
        tap(screen, null, R.string.lp_langmenu);
        ((ListView) dialog().findViewById(R.id.dialog_listview)).performItemClick(null, 2, 2);
        assertEquals("de", settings.text("language", "system"));
        assertEquals("de", TestHost.launch().get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void editsAreStoredAndResetIsConfirmed() {
        SettingsActivity screen = open();
        tap(screen, null, R.string.lp_days_on_up);
        edit("900");
        // 900 is above the range, so 365 is stored.
        assertEquals(365, settings.number("days_on_up", 1));
        tap(screen, null, R.string.lp_days_on_up);
        edit("");
        // Empty input stores nothing and shows the range message.
        assertEquals("Enter a number between 0 and 365.", message(dialog()));
        tap(screen, null, R.string.lp_dir_change);
        edit("/sdcard/LP");
        tap(screen, null, R.string.lp_change_lp_name);
        edit("My LP");
        assertEquals("/sdcard/LP", settings.text("basepath", ""));
        assertEquals("My LP", settings.text("app_label", ""));
        tap(screen, null, R.string.lp_reset_dialog_settings);
        press(R.id.button_yes);
        // Reset waits for a yes, then shows its done message and sets dialog_defaults_reset.
        assertEquals(screen.getString(R.string.lp_message_reset_dialog_settings_done), message(dialog()));
        assertTrue(settings.bool("dialog_defaults_reset", false));
    }

    @Test
    public void exportWritesTheDocumentAndImportReadsItBack() {
        settings.put("viewsize", 0);
        settings.put("language", "fr");
        // The "action" extra "export" starts the create-document picker right away; the result URI
        // gets the JSON written to the registered stream.
        SettingsActivity screen = open(new Intent(TestHost.context(), SettingsActivity.class).putExtra("action", "export"));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://documents/settings.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(file, written);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        String document = written.toString(StandardCharsets.UTF_8);
        // The JSON is written with a space after each colon, so the match depends on that layout.
        assertTrue(document.contains("\"viewsize\": 0"));

        settings.put("viewsize", 2);
        // Both values are changed so the import can be seen restoring them.
        settings.put("language", "system");
        tap(screen, null, R.string.lp_import_settings);
        picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // textSize reads the viewsize setting.
        assertEquals(0, settings.textSize());
        assertEquals("fr", settings.text("language", "system"));
    }

    @Test
    public void importWithAWrongValueTypeChangesNothing() {
        settings.put("viewsize", 2);
        SettingsActivity screen = open();
        tap(screen, null, R.string.lp_import_settings);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Uri file = Uri.parse("content://documents/bad.json");
        // viewsize is valid but no_icons has the wrong type, so the whole import is rejected and
        // viewsize stays 2.
        String bad = "{\"format\":\"lp-rebuild-settings-v1\",\"preferences\":{\"viewsize\":0,\"no_icons\":\"yes\"}}";
        shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(2, settings.textSize());
        assertTrue(message(dialog()).endsWith("Invalid preference type: no_icons"));
    }

    @Test
    public void infoRowsOpenTheirScreensAndBackCloses() {
        SettingsActivity screen = open();
        // Titles and screen names are paired by index.
        int[] titles = {R.string.lp_help, R.string.lp_aboutmenu, R.string.lp_update_lp, R.string.lp_sendlog};
        String[] screens = {"help", "about", "updates", "logs"};
        for (int i = 0; i < titles.length; i++) {
            tap(screen, null, titles[i]);
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(screens[i], started.getStringExtra("screen"));
        }
        // The back row finishes the settings screen.
        tap(screen, null, R.string.lp_back);
        assertTrue(screen.isFinishing());
    }
}
