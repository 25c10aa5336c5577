/*
 * Robolectric tests of the preview flow started from MainActivity's app list: the tools menu,
 * option dialogs, the timed progress dialog, cancel, pausing, recreation and store failure. Before
 * each test a user app and a disabled system app are installed, and MainActivity is launched
 * through a controller kept so tests can drive its lifecycle. Time moves by idling the main
 * looper, which runs the progress ticks. Finished and unfinished runs are read back from
 * SimulationStore, where index 0 is the latest. A full preview lasts 6000 ms, so progress is
 * elapsed time over 6000.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.choose;
import static dev.lansalor.app.ui.TestHost.dialog;
import static dev.lansalor.app.ui.TestHost.install;
import static dev.lansalor.app.ui.TestHost.message;
import static dev.lansalor.app.ui.TestHost.press;
import static dev.lansalor.app.ui.TestHost.rows;
import static dev.lansalor.app.ui.TestHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import dev.lansalor.app.R;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.simulation.SimulationAction;
import dev.lansalor.app.simulation.SimulationRun;
import dev.lansalor.app.simulation.SimulationStore;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimulationUiTest {
    /**
     * Kept so tests can pause, stop, restart and recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        install("com.example.user", "User app", 0, 0);
        PackageInfo system = install("com.example.sys", "Sys app", ApplicationInfo.FLAG_SYSTEM, 0);
        // The app is marked disabled and installed again so the list sees the change.
        system.applicationInfo.enabled = false;
        shadowOf(TestHost.context().getPackageManager()).installPackage(system);
        controller = TestHost.launch();
        main = controller.get();
    }

    /** Taps an action row of the app's expanded row: 2 patches, 3 tools, 4 uninstall. */
    private void appAction(String label, int child) {
        ExpandableListView list = main.findViewById(R.id.explistapps);
        for (int group = 0; ; group++)
            if (((InstalledApp) list.getExpandableListAdapter().getGroup(group)).label.equals(label)) {
                // Child rows have flat positions only once the group is expanded; the loop has no
                // bound, so the label must exist.
                list.expandGroup(group);
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
                return;
            }
    }

    private String label(SimulationAction action) { return action.label(main); }

    /**
     * idleFor moves the clock and runs every main-looper task that falls due, which fires the
     * progress ticks.
     */
    private static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static int progress() { return ((ProgressBar) dialog().findViewById(R.id.progressBarIncrement)).getProgress(); }

    private List<SimulationRun> history(String pkg) {
        try (SimulationStore store = new SimulationStore(main)) { return store.history(pkg); }
    }

    @Test
    public void toolsMenuFollowsTheAppsStateAndOpensSubmenus() {
        appAction("User app", 3);
        List<String> rows = rows();
        assertEquals("User app", title(dialog()));
        // An enabled user app shows CLONE, MAKE_SYSTEM and FREEZE, and not INTEGRATE_UPDATE or
        // UNFREEZE.
        assertTrue(rows.containsAll(List.of(label(SimulationAction.CLONE), label(SimulationAction.MAKE_SYSTEM), label(SimulationAction.FREEZE))));
        assertFalse(rows.contains(label(SimulationAction.INTEGRATE_UPDATE)) || rows.contains(label(SimulationAction.UNFREEZE)));
        // History and extras are always the last two rows.
        assertEquals(List.of(main.getString(R.string.action_history), main.getString(R.string.extras_title)), rows.subList(rows.size() - 2, rows.size()));
        choose(label(SimulationAction.BACKUP_MENU));
        assertEquals(List.of(label(SimulationAction.BACKUP_APK), label(SimulationAction.BACKUP_DATA)), rows());
        // No in a submenu goes back to the app's tools dialog.
        press(R.id.button_no);
        assertEquals("User app", title(dialog()));
        choose(main.getString(R.string.extras_title));
        // Extras starts an activity that carries the app's package.
        assertEquals("com.example.user", shadowOf(main).getNextStartedActivity().getStringExtra("package"));

        appAction("Sys app", 3);
        rows = rows();
        // The disabled system app gets the opposite set of rows.
        assertTrue(rows.containsAll(List.of(label(SimulationAction.INTEGRATE_UPDATE), label(SimulationAction.UNFREEZE))));
        assertFalse(rows.contains(label(SimulationAction.CLONE)) || rows.contains(label(SimulationAction.FREEZE)));

        appAction("User app", 2);
        choose(label(SimulationAction.ADS));
        assertEquals(main.getString(R.string.lp_contextads), title(dialog()));
        // The ADS submenu has its own title and three rows.
        assertEquals(3, rows().size());
    }

    @Test
    public void optionsShowHeadingsDescriptionsColoursAndExclusiveDefaults() {
        appAction("User app", 2);
        choose(main.getString(R.string.lp_createapk));
        choose(label(SimulationAction.MULTI));
        // message_layout's first child is a ScrollView, and its child is the column of headings
        // and option rows.
        ViewGroup choices = (ViewGroup) ((ScrollView) ((ViewGroup) dialog().findViewById(R.id.message_layout)).getChildAt(0)).getChildAt(0);
        // Three headings and four option rows.
        assertEquals(7, choices.getChildCount());
        assertEquals(main.getString(R.string.section_license), ((TextView) choices.getChildAt(0)).getText().toString());
        // With the headings at 0, 3 and 5, the option rows sit at 1, 2, 4 and 6.
        View auto = choices.getChildAt(1), inverse = choices.getChildAt(2), billing = choices.getChildAt(4);
        assertEquals(0xff00ff73, ((TextView) auto.findViewById(R.id.txtTitle)).getCurrentTextColor());
        assertEquals(0xffc5b5ff, ((TextView) billing.findViewById(R.id.txtTitle)).getCurrentTextColor());
        // Only the inverse row shows a status line.
        assertEquals(View.VISIBLE, inverse.findViewById(R.id.txtStatus).getVisibility());
        assertEquals(View.GONE, auto.findViewById(R.id.txtStatus).getVisibility());
        CheckBox autoBox = auto.findViewById(R.id.CheckBox1), inverseBox = inverse.findViewById(R.id.CheckBox1);
        CheckBox ads = choices.getChildAt(6).findViewById(R.id.CheckBox1);
        // Auto and ads start checked; checking inverse unchecks auto, so the two cannot both be
        // checked.
        assertTrue(autoBox.isChecked() && ads.isChecked());
        inverse.performClick();
        assertTrue(inverseBox.isChecked());
        assertFalse(autoBox.isChecked());
        inverse.performClick();
        // Unchecking inverse again and then ads leaves nothing checked, so the confirm button is
        // disabled.
        choices.getChildAt(6).performClick();
        assertFalse(dialog().findViewById(R.id.button_yes).isEnabled());
        assertEquals(main.getString(R.string.lp_create_perm_ok), ((TextView) dialog().findViewById(R.id.button_yes)).getText().toString());
        // Cancelling the options dialog goes back to the lp_createapk menu.
        dialog().cancel();
        TestHost.idle();
        assertEquals(main.getString(R.string.lp_createapk), title(dialog()));
    }

    @Test
    public void confirmedPreviewRunsSixSecondsAndIsSavedCompleted() {
        appAction("User app", 4);
        assertEquals(label(SimulationAction.UNINSTALL), title(dialog()));
        // The uninstall confirmation has no list, and its no button reads lp_no.
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_listview).getVisibility());
        assertEquals(main.getString(R.string.lp_no), ((TextView) dialog().findViewById(R.id.button_no)).getText().toString());
        press(R.id.button_yes);
        advance(3000);
        // 3000 of 6000 ms is 50%, within 2.
        assertEquals(50, progress(), 2);
        // 6500 ms in total passes 6000, so the run ends and is saved COMPLETED.
        advance(3500);
        assertTrue(message(dialog()).contains(main.getString(R.string.preview_complete)));
        assertEquals(SimulationRun.State.COMPLETED, history("com.example.user").get(0).state);
    }

    @Test
    public void cancelEndsThePreviewWithTheProgressReached() {
        appAction("User app", 4);
        press(R.id.button_yes);
        advance(2500);
        // The cancel control is the last child of the progress dialog's body.
        ViewGroup body = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        body.getChildAt(body.getChildCount() - 1).performClick();
        TestHost.idle();
        assertTrue(message(dialog()).contains(main.getString(R.string.preview_cancelled)));
        SimulationRun run = history("com.example.user").get(0);
        assertEquals(SimulationRun.State.CANCELLED, run.state);
        // 2500 / 6000 ms gives about 41.7%, so 41 within 2, and the message shows the saved
        // percent.
        assertEquals(41, run.progress(), 2);
        assertTrue(message(dialog()).contains(main.getString(R.string.progress_saved, run.progress())));
        // Six seconds passed before the next tick: the saved time is the full run.
        appAction("User app", 4);
        press(R.id.button_yes);
        // advanceBy moves the clock without running looper tasks, so no tick fires; cancel still
        // computes 100 from the 6500 ms elapsed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6500));
        body = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        body.getChildAt(body.getChildCount() - 1).performClick();
        assertEquals(100, history("com.example.user").get(0).progress());
    }

    @Test
    public void leavingMidRunResumesFromTheSavedTimeAndHistoryReopensIt() {
        appAction("User app", 4);
        press(R.id.button_yes);
        advance(2000);
        // Stopped after 2000 ms; the 10 s that pass while stopped are not counted, and the run
        // stays RUNNING.
        controller.pause().stop();
        advance(10_000);
        assertEquals(SimulationRun.State.RUNNING, history("com.example.user").get(0).state);
        controller.restart().resume();
        TestHost.idle();
        // On return the dialog resumes at 2000 / 6000 ms, which is 33%.
        assertEquals(33, progress(), 2);
        appAction("User app", 2);
        choose(main.getString(R.string.action_history));
        // An unfinished run is listed with the resume marker, and choosing it reopens the progress
        // dialog.
        assertTrue(rows().get(0).endsWith(main.getString(R.string.action_resume)));
        choose(label(SimulationAction.UNINSTALL));
        assertNotNull(dialog().findViewById(R.id.progressBarIncrement));
        // 2000 + 5000 ms reaches 6000, so the run completes.
        advance(5000);
        assertEquals(SimulationRun.State.COMPLETED, history("com.example.user").get(0).state);
    }

    @Test
    public void recreatingBringsBackTheOpenPage() {
        appAction("User app", 2);
        choose(main.getString(R.string.lp_createapk));
        choose(label(SimulationAction.MULTI));
        controller.recreate();
        // waitForLoad lets the new instance finish loading before the restored dialog is read.
        TestHost.waitForLoad(controller.get());
        assertEquals(label(SimulationAction.MULTI), title(dialog()));
    }

    @Test
    public void storeFailureShowsTheHistoryError() {
        // Dropping the runs table makes saving fail, so yes shows history_error in place of the
        // progress dialog.
        try (SimulationStore store = new SimulationStore(main)) { store.getWritableDatabase().execSQL("DROP TABLE runs"); }
        appAction("User app", 4);
        press(R.id.button_yes);
        assertEquals(main.getString(R.string.history_error), message(dialog()));
    }
}
