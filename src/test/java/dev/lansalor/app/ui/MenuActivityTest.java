/*
 * Robolectric tests for MenuActivity, which picks its screen from the "screen" extra and can also
 * take "package" and "action" extras. Each test first installs sample apps into the shadow package
 * manager, or seeds SimulationStore, then starts the activity, because the screen reads that data
 * during setup. The helpers read the page in fixed ways. Text screens are read as ScrollView →
 * TextView, and list screens as the adapter items of R.id.menu_list. The confirm button is taken
 * as the page's last child. The click helpers call TestHost.idle() so that dialogs and saved runs
 * exist before a test inspects them.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.choose;
import static dev.lansalor.app.ui.TestHost.dialog;
import static dev.lansalor.app.ui.TestHost.install;
import static dev.lansalor.app.ui.TestHost.message;
import static dev.lansalor.app.ui.TestHost.rows;
import static dev.lansalor.app.ui.TestHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dev.lansalor.app.R;
import dev.lansalor.app.simulation.SimulationAction;
import dev.lansalor.app.simulation.SimulationRun;
import dev.lansalor.app.simulation.SimulationStore;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /** The screen as openMenuScreen starts it. */
    private static MenuActivity open(String screen, String pkg, String action) {
        // setup() runs create, start and resume, so the views exist when get() returns; a null
        // argument is put as a null extra.
        return Robolectric.buildActivity(MenuActivity.class, new Intent(TestHost.context(), MenuActivity.class)
                .putExtra("screen", screen).putExtra("package", pkg).putExtra("action", action)).setup().get();
    }

    private static String text(MenuActivity menu) {
        // The page is main_content's first child, and text screens put a ScrollView first whose
        // child is the TextView; a list screen here would fail with a ClassCastException.
        ViewGroup page = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.main_content)).getChildAt(0);
        return ((TextView) ((ScrollView) page.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static List<String> items(MenuActivity menu) {
        ListView list = menu.findViewById(R.id.menu_list);
        List<String> items = new ArrayList<>();
        // String.valueOf gives each item's text form, so app rows read as "label\npackage"; the
        // tests find rows by that exact string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    /**
     * Passes a null view and uses the position as the id, so the list's click listener must not
     * rely on the view argument.
     */
    private static void click(MenuActivity menu, int position) {
        ((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        TestHost.idle();
    }

    /** The button under the list. */
    private static void confirm(MenuActivity menu) {
        ViewGroup page = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.main_content)).getChildAt(0);
        // Relies on the button being the last child of the page, after the list.
        page.getChildAt(page.getChildCount() - 1).performClick();
        TestHost.idle();
    }

    private static List<SimulationRun> history(String pkg) {
        // The store is closed at once, and index 0 of history is treated as the newest run, as the
        // "latest" test shows.
        try (SimulationStore store = new SimulationStore(TestHost.context())) { return store.history(pkg); }
    }

    @Test
    public void infoShowsTheAppsDetailsFromThePackageManager() {
        // versionName is set after install, so the package is installed again to make the manager
        // return the changed info.
        PackageInfo info = install("com.example.notes", "Notes", 0, 0, "com.android.vending.CHECK_LICENSE");
        info.versionName = "2.5";
        shadowOf(TestHost.context().getPackageManager()).installPackage(info);
        String text = text(open("info", "com.example.notes", null));
        // The header is the label, a blank line, then the package and version lines.
        assertTrue(text.startsWith("Notes\n\nPackage: com.example.notes\nVersion: 2.5"));
        // For an app installed with the extra permission argument, the text ends with the
        // lp_statlvl string.
        assertTrue(text.endsWith(TestHost.context().getString(R.string.lp_statlvl)));
    }

    @Test
    public void helpAboutAndUpdatesShowTheirText() {
        assertEquals(TestHost.context().getString(R.string.help_text), text(open("help", null, null)));
        assertEquals(TestHost.context().getString(R.string.about_text), text(open("about", null, null)));
        // Only checks that the updates text contains "1.0".
        assertTrue(text(open("updates", null, null)).contains("1.0"));
    }

    @Test
    public void logsAndShareSendText() {
        // start leaves a RUNNING run at 0%, and the store is closed before the logs screen reads
        // it.
        try (SimulationStore store = new SimulationStore(TestHost.context())) { store.start("com.example.notes", "Notes", "freeze", List.of("Freeze")); }
        MenuActivity logs = open("logs", null, null);
        // A log line reads as package, action id, state, percent, then the options in brackets.
        assertTrue(text(logs).contains("com.example.notes freeze RUNNING 0% [Freeze]"));
        confirm(logs);
        // Confirm starts a chooser, and the wrapped ACTION_SEND carries exactly the page text.
        Intent send = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text(logs), send.getStringExtra(Intent.EXTRA_TEXT));
        MenuActivity share = open("share", null, null);
        // The share screen starts its chooser as soon as it opens and then finishes itself.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
        assertTrue(share.isFinishing());
    }

    @Test
    public void customListsTheActionsOptionsAndPreviewsTheChecked() {
        install("com.example.notes", "Notes", 0, 0);
        MenuActivity custom = open("custom", null, null);
        // The list first shows installed apps; choosing one replaces the list with the options of
        // SimulationAction.CUSTOM.
        click(custom, items(custom).indexOf("Notes\ncom.example.notes"));
        SimulationAction action = SimulationAction.CUSTOM;
        assertEquals(action.options.length, items(custom).size());
        assertTrue(((ListView) custom.findViewById(R.id.menu_list)).isItemChecked(0));
        // Row 0 is checked by default, so clicking row 1 leaves two options, recorded in list
        // order.
        click(custom, 1);
        confirm(custom);
        // Confirming opens the progress dialog and saves the run at once.
        assertNotNull(dialog().findViewById(R.id.progressBarIncrement));
        SimulationRun run = history("com.example.notes").get(0);
        assertEquals("custom", run.actionId);
        assertEquals(List.of(custom.getString(R.string.opt_custom_patch), custom.getString(R.string.opt_custom_signature)), run.options);
    }

    @Test
    public void componentsListsTheAppsComponentsAndPreviewsTheChecked() {
        PackageInfo info = install("com.example.notes", "Notes", 0, 0);
        ActivityInfo activity = new ActivityInfo();
        activity.name = "com.example.notes.Main";
        activity.packageName = info.packageName;
        ServiceInfo service = new ServiceInfo();
        service.name = "com.example.notes.Sync";
        service.packageName = info.packageName;
        info.activities = new ActivityInfo[]{activity};
        info.services = new ServiceInfo[]{service};
        shadowOf(TestHost.context().getPackageManager()).installPackage(info);
        MenuActivity components = open("components", "com.example.notes", "rebuild_components");
        // Activities are listed before services, by full class name.
        assertEquals(List.of("com.example.notes.Main", "com.example.notes.Sync"), items(components));
        click(components, 1);
        confirm(components);
        SimulationRun run = history("com.example.notes").get(0);
        // No component is checked by default here, so only the clicked row 1 ends up in the
        // options.
        assertEquals(List.of("rebuild_components", List.of("com.example.notes.Sync")), List.of(run.actionId, run.options));
    }

    @Test
    public void toolsRowsEachLeadWhereTheySay() {
        install("com.example.notes", "Notes", 0, 0);
        install("com.example.maps", "Maps", 0, 0);
        MenuActivity tools = open("tools", null, null);
        // The row count follows ToolboxCatalog.rows(), so adding a catalog row shifts the fixed
        // indices used below.
        assertEquals(ToolboxCatalog.rows().size(), items(tools).size());
        click(tools, 1);
        assertEquals("This feature is not available in this rebuild yet.", message(dialog()));
        // Row 7 opens an app picker under the XPOSED title, and choosing an app keeps that title.
        click(tools, 7);
        assertEquals(SimulationAction.XPOSED.label(tools), title(dialog()));
        choose("Notes");
        assertEquals(SimulationAction.XPOSED.label(tools), title(dialog()));
        // Row 3 lists 5 rows, and choosing BLOCK_ADS opens that action under its own title.
        click(tools, 3);
        assertEquals(5, rows().size());
        choose(SimulationAction.BLOCK_ADS.label(tools));
        assertEquals(SimulationAction.BLOCK_ADS.label(tools), title(dialog()));
        click(tools, 2);
        // After BACKUP_APK the list switches to installed apps for multiple choice; both are
        // checked, and confirming saves one backup_apk run per package.
        choose(SimulationAction.BACKUP_APK.label(tools));
        click(tools, items(tools).indexOf("Maps\ncom.example.maps"));
        click(tools, items(tools).indexOf("Notes\ncom.example.notes"));
        confirm(tools);
        assertEquals(SimulationAction.BACKUP_APK.label(tools), title(dialog()));
        assertEquals("backup_apk", history("com.example.maps").get(0).actionId);
        assertEquals("backup_apk", history("com.example.notes").get(0).actionId);
        // A fresh instance is needed because row 0 finishes the activity.
        tools = open("tools", null, null);
        click(tools, 0);
        assertTrue(tools.isFinishing());
    }

    @Test
    public void backupsAndRebuildListTheAppsAndOpenTheirMenus() {
        install("com.example.notes", "Notes", 0, 0);
        MenuActivity backups = open("backups", null, null);
        click(backups, items(backups).indexOf("Notes\ncom.example.notes"));
        // The app's dialog is titled with its label, and its third row is RESTORE here and MULTI
        // from the rebuild screen.
        assertEquals("Notes", title(dialog()));
        assertEquals(SimulationAction.RESTORE.label(backups), rows().get(2));
        MenuActivity rebuild = open("rebuild", null, null);
        click(rebuild, items(rebuild).indexOf("Notes\ncom.example.notes"));
        assertEquals(SimulationAction.MULTI.label(rebuild), rows().get(2));
    }

    @Test
    public void latestListsTheSavedRunsNewestFirstAndOpensThem() {
        try (SimulationStore store = new SimulationStore(TestHost.context())) {
            // Advancing by 6000 ms, the full preview length, before saving makes this run
            // complete; the Maps run stays running and is started later.
            store.save(store.start("com.example.notes", "Notes", "freeze", List.of("Freeze")).advance(6000));
            store.start("com.example.maps", "Maps", "clone", List.of("Clone"));
        }
        MenuActivity latest = open("latest", null, null);
        // Newest first, so the Maps run is row 0 and the Notes freeze run is row 1.
        assertTrue(items(latest).get(0).startsWith("Maps"));
        click(latest, 1);
        assertEquals(SimulationAction.FREEZE.label(latest), title(dialog()));
        assertTrue(message(dialog()).contains(latest.getString(R.string.preview_complete)));
    }
}
