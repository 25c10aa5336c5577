/*
 * Test helpers for Robolectric: they register fake packages with the shadow package manager, start
 * MainActivity through the app's own launch intent, and read or drive whichever dialog was shown
 * last. The launch helper blocks until the activity's loading text is replaced, polling and idling
 * the main looper. Every dialog helper looks up ShadowDialog's latest dialog afresh, and choose
 * and press idle the looper so click handlers finish before they return.
 */
package dev.lansalor.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dev.lansalor.app.R;

import java.util.ArrayList;
import java.util.List;

/** The host's part for the tests: installed apps, the launcher start, and reading dialogs. */
final class TestHost {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), for building lastUpdateTime values.
     */
    static final long DAY = 86_400_000L;

    private TestHost() {}

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static PackageInfo install(String name, String label, int flags, long updated, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        shadowOf(context().getPackageManager()).installPackage(info);
        return info;
    }

    /** An app that shows an ad activity. */
    static void installWithAds(String name, String label) {
        // No flags, update time 0 and no permissions; only the name and label matter here.
        PackageInfo info = install(name, label, 0, 0);
        ActivityInfo ad = new ActivityInfo();
        ad.name = "com.google.android.gms.ads.AdActivity";
        ad.packageName = name;
        info.activities = new ActivityInfo[]{ad};
        // Installed a second time so the package manager sees the activities array added after the
        // first install.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).setup();
        waitForLoad(controller.get());
        return controller;
    }

    /** Lets MainActivity's worker finish and its result reach the main thread. */
    static void waitForLoad(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.main_content);
        // Assumes the status TextView is the last child of main_content; any other layout makes
        // this cast fail.
        TextView empty = (TextView) content.getChildAt(content.getChildCount() - 1);
        String loading = main.getString(R.string.loading_inventory);
        // At most 500 polls of 10 ms, about five seconds, after which it returns without failing
        // even if still loading.
        for (int i = 0; i < 500 && empty.getText().toString().equals(loading); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String title(Dialog dialog) { return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString(); }

    static String message(Dialog dialog) { return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString(); }

    /** The rows of the latest dialog's list, as their text. */
    static List<String> rows() {
        ListView list = dialog().findViewById(R.id.dialog_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            // Rows are either bare TextViews or layouts whose text sits in conttext.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.conttext)).getText().toString());
        }
        return rows;
    }

    /** Taps the latest dialog's row whose text starts with the given text. */
    static void choose(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(text)) {
                ((ListView) dialog().findViewById(R.id.dialog_listview)).performItemClick(null, i, i);
                idle();
                return;
            }
        // The failure message lists every row text to show what was offered.
        throw new AssertionError(text + " not in " + rows);
    }

    static void press(int button) {
        // The button is a view id looked up inside the latest dialog.
        dialog().findViewById(button).performClick();
        idle();
    }
}
