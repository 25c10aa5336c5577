/*
 * Launches MainActivity through TestHost with apps installed beforehand and checks the app list
 * through its ExpandableListAdapter. The areas covered are row order and flags, the sort setting,
 * search filtering and closing, drawer refresh, row actions and the bottom buttons. Rows are built
 * straight from the adapter instead of being laid out, so checks on colours, texts and visibility
 * do not depend on scrolling. LP Rebuild appears in every list without an install call in these
 * tests, which is why the counts include one extra app.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.DAY;
import static dev.lansalor.app.ui.TestHost.install;
import static dev.lansalor.app.ui.TestHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dev.lansalor.app.R;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static List<String> titles(MainActivity main) {
        ExpandableListView list = main.findViewById(R.id.explistapps);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            titles.add(((InstalledApp) list.getExpandableListAdapter().getGroup(i)).label);
        return titles;
    }

    /** The text under the list: loading or no apps. */
    private static String emptyText(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.main_content);
        // Assumes the loading or empty TextView is the last child of main_content.
        return ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
    }

    private static View row(MainActivity main, int group) {
        ExpandableListView list = main.findViewById(R.id.explistapps);
        // A null convertView makes the adapter build a new row view for each call.
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    @Test
    public void listShowsEachAppWithItsFlags() {
        // Install times are relative to the real clock, since the activity judges recent updates
        // against its own current time.
        long now = System.currentTimeMillis();
        install("com.example.licensed", "Licensed", 0, now - 10 * DAY, "com.android.vending.CHECK_LICENSE");
        install("com.example.shop", "Shop", ApplicationInfo.FLAG_EXTERNAL_STORAGE, now - 10 * DAY, "com.android.vending.BILLING");
        TestHost.installWithAds("com.example.adsy", "Adsy");
        install("com.example.fresh", "Zeta fresh", ApplicationInfo.FLAG_SYSTEM, now);
        MainActivity main = launch().get();
        List<String> titles = titles(main);
        // The app updated today comes first, then the others by name.
        assertEquals(List.of("Zeta fresh", "Adsy", "Licensed", "LP Rebuild", "Shop"), titles);
        View fresh = row(main, 0);
        // The system flag gives the SYS partition label, a visible odex icon, a visible move_top
        // and an orange title.
        assertEquals("SYS", ((TextView) fresh.findViewById(R.id.partition)).getText().toString());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.odexIcon).getVisibility());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.move_top).getVisibility());
        assertEquals(0xfffd8617, ((TextView) fresh.findViewById(R.id.txtTitle)).getCurrentTextColor());
        View ads = row(main, 1);
        assertEquals(main.getString(R.string.lp_statads), ((TextView) ads.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals(0xff00ffff, ((TextView) ads.findViewById(R.id.txtTitle)).getCurrentTextColor());
        // INVISIBLE, not GONE, so move_top still takes its space on rows without it.
        assertEquals(View.INVISIBLE, ads.findViewById(R.id.move_top).getVisibility());
        View licensed = row(main, 2);
        assertEquals(main.getString(R.string.lp_statlvl), ((TextView) licensed.findViewById(R.id.txtStatus)).getText().toString());
        // LP Rebuild, with none of the checked permissions or ads, gets the not-found status.
        assertEquals(main.getString(R.string.lp_statnotfound), ((TextView) row(main, 3).findViewById(R.id.txtStatus)).getText().toString());
        View shop = row(main, 4);
        assertEquals("SD", ((TextView) shop.findViewById(R.id.partition)).getText().toString());
        assertEquals(main.getString(R.string.lp_statbilling), ((TextView) shop.findViewById(R.id.txtStatus)).getText().toString());
        // FLAG_EXTERNAL_STORAGE gives the SD label and removes the odex icon entirely.
        assertEquals(View.GONE, shop.findViewById(R.id.odexIcon).getVisibility());
    }

    @Test
    public void sortOrderFromSettingsOrdersTheList() {
        install("com.example.aaa", "Zulu", 0, 1000);
        install("com.example.zzz", "Alpha", 0, 2000);
        // Stored before launch, so the new activity reads it at start. With sortby 1 the list goes
        // by package: com.example.aaa (Zulu) before com.example.zzz (Alpha).
        new AppSettings(TestHost.context()).put("sortby", 1);
        assertEquals(List.of("Zulu", "Alpha", "LP Rebuild"), titles(launch().get()));
        // With sortby 2 the newest update comes first: Alpha at 2000 before Zulu at 1000.
        new AppSettings(TestHost.context()).put("sortby", 2);
        assertEquals(List.of("Alpha", "Zulu", "LP Rebuild"), titles(launch().get()));
    }

    @Test
    public void searchFiltersByLabelOrPackageAndCloses() {
        install("com.example.weather", "Weather", 0, 0);
        install("org.sample.notes", "Notes", 0, 0);
        MainActivity main = launch().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar_top);
        // The filter field exists only after the search action has run.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText filter = main.findViewById(R.id.editTextFilter);
        filter.setText("WEATH");
        assertEquals(List.of("Weather"), titles(main));
        // Upper-case package text still matches org.sample.notes.
        filter.setText("ORG.SAMPLE");
        assertEquals(List.of("Notes"), titles(main));
        filter.setText("nothing like it");
        assertTrue(titles(main).isEmpty());
        // An empty result shows the no-apps text in the view below the list.
        assertEquals(main.getString(R.string.no_apps), emptyText(main));
        main.findViewById(R.id.button_clear).performClick();
        // Clearing restores all three apps: the two installed plus LP Rebuild.
        assertEquals(3, titles(main).size());
        filter.setText("notes");
        // Back closes search, which removes the filter field and drops the typed "notes" filter,
        // so all three apps return.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, main.findViewById(R.id.editTextFilter));
        assertEquals(3, titles(main).size());
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // The advanced button in the reopened search bar opens the settings screen.
        main.findViewById(R.id.button_adv).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerRefreshReloadsTheList() {
        MainActivity main = launch().get();
        // Installed after launch, so Late stays hidden until the list reloads.
        install("com.example.late", "Late", 0, 0);
        ListView drawer = main.findViewById(R.id.lst_menu_items);
        // Position 11 in the drawer is the refresh entry. The loading text shows until the reload
        // finishes.
        drawer.performItemClick(null, 11, 11);
        assertEquals(main.getString(R.string.loading_inventory), emptyText(main));
        TestHost.waitForLoad(main);
        assertTrue(titles(main).contains("Late"));
    }

    @Test
    public void rowExpandsIntoItsActions() {
        install("com.example.one", "A first app", 0, 0);
        MainActivity main = launch().get();
        ExpandableListView list = main.findViewById(R.id.explistapps);
        list.expandGroup(1);
        // Expanding group 0 after group 1 collapses group 1, so at most one row is open at a time.
        list.expandGroup(0);
        assertTrue(list.isGroupExpanded(0));
        assertTrue(!list.isGroupExpanded(1));
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(0));
        // Child rows follow their group: group 0 is at 0, its children at 1 to 6.
        list.performItemClick(null, 1, 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals("info", info.getStringExtra("screen"));
        assertEquals("com.example.one", info.getStringExtra("package"));
        // The second action shows the app-unavailable toast for this test app.
        list.performItemClick(null, 2, 0);
        assertEquals(main.getString(R.string.app_unavailable), ShadowToast.getTextOfLatestToast());
        // The sixth and last action opens the system app details page with a package: URI.
        list.performItemClick(null, 6, 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.one", settings.getDataString());
    }

    @Test
    public void switchersStoreEachTapAndBottomButtonsOpenTheirPanels() {
        MainActivity main = launch().get();
        // Opens the switchers dialog, which has four rows.
        main.findViewById(R.id.button_switchers).performClick();
        assertEquals(main.getString(R.string.lp_toolbar_switchers), TestHost.title(TestHost.dialog()));
        assertEquals(4, TestHost.rows().size());
        TestHost.choose(main.getString(R.string.lp_switcher_auto_backup));
        // A tap is stored at once in local_switchers, before the yes button is pressed.
        assertTrue(main.getSharedPreferences("local_switchers", 0).getBoolean("switch_2", false));
        TestHost.press(R.id.button_yes);
        assertEquals(main.getString(R.string.switchers_saved), TestHost.message(TestHost.dialog()));
        // The toolbox button starts an activity whose screen extra is "tools".
        main.findViewById(R.id.button_toolbox).performClick();
        assertEquals("tools", shadowOf(main).getNextStartedActivity().getStringExtra("screen"));
    }
}
