/*
 * Hosts many small screens in one activity. onCreate loads and sorts the inventory, hands it to
 * SimulationUi, and uses the "screen" extra to pick a builder that fills the vertical page with
 * text, lists and a button. App lists are built from the sorted apps list in order, so a tapped
 * row number is an app position. SimulationUi runs the previews and follows the lifecycle through
 * resume, pause, save, restore and close, and onPreviewChanged redraws the latest screen. Saved
 * runs are read through a short-lived SimulationStore on each call.
 */
package dev.lansalor.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.PackageInfoCompat;

import dev.lansalor.app.R;
import dev.lansalor.app.data.AppListQuery;
import dev.lansalor.app.data.AppRepository;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.simulation.SimulationAction;
import dev.lansalor.app.simulation.SimulationRun;
import dev.lansalor.app.simulation.SimulationStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The full-screen menus that openMenuScreen starts, chosen by the "screen" extra, with the
 * "package" and "action" extras where a screen works on one app or action.
 */
public final class MenuActivity extends LpShellActivity {
    private SimulationUi simulation;
    /**
     * The inventory in the saved sort order with no filter. Every app list row maps to it by
     * position.
     */
    private List<InstalledApp> apps;
    private LinearLayout page;
    private String screen;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        simulation = new SimulationUi(this);
        List<InstalledApp> inventory = new AppRepository(getPackageManager()).loadInstalledApps();
        simulation.inventory(inventory);
        // An empty query with recentOnTop false does no filtering, so days and now have no effect
        // here.
        apps = AppListQuery.apply(inventory, "", false, settings.sortOrder(), 0, 0);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        content.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen = getIntent().getStringExtra("screen");
        String pkg = getIntent().getStringExtra("package");
        String actionId = getIntent().getStringExtra("action");
        // The "screen" extra is required, because switching on a null string throws
        // NullPointerException.
        switch (screen) {
            case "info" -> info(pkg);
            case "help" -> text(getString(R.string.help_text));
            case "about" -> text(getString(R.string.about_text));
            case "updates" -> text(getString(R.string.updates_text, version()));
            case "logs" -> logs();
            case "share" -> {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)), getString(R.string.lp_share_lucky_patcher)));
                // The share screen only opens the chooser and then closes itself.
                finish();
            }
            case "custom", "components" -> {
                // An explicit action id wins; otherwise the screen name picks CUSTOM or
                // COMPONENTS. With a package the selection opens at once; without one, the app
                // list comes first.
                SimulationAction action = actionId != null ? SimulationAction.find(actionId)
                        : screen.equals("custom") ? SimulationAction.CUSTOM : SimulationAction.COMPONENTS;
                if (pkg != null) selection(app(pkg), action);
                else appList(which -> selection(apps.get(which), action));
            }
            case "tools" -> tools();
            // Both screens pick an app and pass it to appMenu together with the screen name.
            case "backups", "rebuild" -> appList(which -> simulation.appMenu(apps.get(which), screen));
            case "latest" -> latest();
            default -> unavailable(screen);
        }
        // Restoration happens only when the activity is recreated, after the screen builder has
        // run.
        if (saved != null) simulation.restore(saved);
    }

    @Override protected void onResume() { super.onResume(); simulation.resume(); }
    /**
     * pause runs before super.onStop, close runs before super.onDestroy, and resume runs after
     * super.onResume.
     */
    @Override protected void onStop() { simulation.pause(); super.onStop(); }
    @Override protected void onSaveInstanceState(Bundle outState) { simulation.save(outState); super.onSaveInstanceState(outState); }
    @Override protected void onDestroy() { simulation.close(); super.onDestroy(); }

    /** The latest runs are listed again once a preview started, finished or was cancelled. */
    @Override protected void onPreviewChanged() { if (screen.equals("latest")) latest(); }

    private InstalledApp app(String pkg) {
        for (InstalledApp candidate : apps) if (candidate.packageName.equals(pkg)) return candidate;
        // An unknown package gets a placeholder with the package name as its label, enabled and
        // with no flags, so callers never get null.
        return new InstalledApp(pkg, pkg, true, false, false, false, false, false, false, false, 0);
    }

    private String version() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: version name "1.2" and code 12 give "1.2 (12)".
            return info.versionName + " (" + PackageInfoCompat.getLongVersionCode(info) + ")";
        } catch (PackageManager.NameNotFoundException missing) {
            return "?";
        }
    }

    private void info(String pkg) {
        InstalledApp app = app(pkg);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
            DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            List<String> status = new ArrayList<>();
            if (app.license) status.add(getString(R.string.lp_statlvl));
            if (app.billing) status.add(getString(R.string.lp_statbilling));
            if (app.ads) status.add(getString(R.string.lp_statads));
            // When no flag is set, a single not-found line takes their place.
            if (status.isEmpty()) status.add(getString(R.string.lp_statnotfound));
            // The location shows SYS for system apps before external storage is checked, so a
            // system app flagged as external still reads SYS.
            text(getString(R.string.info_details, app.label, pkg, info.versionName, PackageInfoCompat.getLongVersionCode(info),
                    date.format(new Date(info.firstInstallTime)), date.format(new Date(info.lastUpdateTime)),
                    app.system ? "SYS" : app.external ? "SD" : "INT",
                    getString(app.enabled ? R.string.lp_Yes : R.string.lp_no), String.join("\n", status)));
        } catch (PackageManager.NameNotFoundException missing) {
            text(getString(R.string.app_unavailable));
        }
    }

    /** The saved runs as a log, newest first, with a button that sends it. */
    private void logs() {
        StringBuilder log = new StringBuilder();
        DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // One line per run: date, package, action id, state, percent, and the options list in its
        // bracketed toString form.
        for (SimulationRun run : history())
            log.append(date.format(new Date(run.createdAt))).append(' ').append(run.packageName)
                    .append(' ').append(run.actionId).append(' ').append(run.state).append(' ')
                    .append(run.progress()).append("% ").append(run.options).append('\n');
        text(log.length() == 0 ? getString(R.string.no_action_history) : log.toString());
        // The lambda captures the builder, which is complete before the button can be tapped.
        button(getString(R.string.lp_sendlog), () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, log.toString()), getString(R.string.lp_sendlog))));
    }

    private void latest() {
        List<SimulationRun> runs = history();
        // The page is cleared first because onPreviewChanged calls this method again to redraw it.
        page.removeAllViews();
        if (runs.isEmpty()) { text(getString(R.string.no_action_history)); return; }
        List<String> rows = new ArrayList<>();
        for (SimulationRun run : runs)
            rows.add(run.appLabel + " · " + SimulationAction.find(run.actionId).label(this) + "\n"
                    + getString(run.state == SimulationRun.State.RUNNING ? R.string.action_resume
                    : run.state == SimulationRun.State.COMPLETED ? R.string.action_completed : R.string.action_cancelled));
        // Row positions match runs, which history returns newest first.
        list(rows, false).setOnItemClickListener((parent, view, which, id) -> simulation.showRecord(runs.get(which)));
    }

    private List<SimulationRun> history() {
        // Each call opens and closes its own store, and closing the helper releases the database.
        try (SimulationStore store = new SimulationStore(this)) {
            return store.history(null);
        }
    }

    /**
     * The toolbox rows: back closes, batch picks one of its actions and then the apps, a row with
     * actions picks one and then an app, and a row without any is unavailable here.
     */
    private void tools() {
        List<ToolboxCatalog.Row> rows = ToolboxCatalog.rows();
        List<String> titles = new ArrayList<>();
        for (ToolboxCatalog.Row row : rows) titles.add(getString(row.title));
        list(titles, false).setOnItemClickListener((parent, view, which, id) -> {
            ToolboxCatalog.Row row = rows.get(which);
            // The back and batch rows are matched by screen before the action fields are checked.
            // A row with a single action previews it directly.
            if ("back".equals(row.screen)) finish();
            else if ("batch".equals(row.screen)) choose(row, this::batch);
            else if (row.action != null) simulation.pickAction(row.action);
            else if (row.actions.length > 0) choose(row, simulation::pickAction);
            else unavailable(getString(row.title));
        });
    }

    private void choose(ToolboxCatalog.Row row, Consumer<SimulationAction> chosen) {
        String[] labels = new String[row.actions.length];
        for (int i = 0; i < labels.length; i++) labels[i] = row.actions[i].label(this);
        LpDialog.choices(this, getString(row.title), labels, -1, which -> chosen.accept(row.actions[which]));
    }

    /**
     * Replaces the page with a multi-choice app list and a button named after the action.
     */
    private void batch(SimulationAction action) {
        page.removeAllViews();
        List<String> labels = new ArrayList<>();
        for (InstalledApp candidate : apps) labels.add(candidate.label + "\n" + candidate.packageName);
        ListView list = list(labels, true);
        button(action.label(this), () -> {
            List<InstalledApp> targets = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            // Checked positions index apps because the rows were built from it in the same order.
            // Positions that were never touched read false.
            for (int i = 0; i < apps.size(); i++) if (checked.get(i)) targets.add(apps.get(i));
            simulation.previewBatch(targets, action);
        });
    }

    /** The action's options, or for components the app's components, as checked rows. */
    private void selection(InstalledApp app, SimulationAction action) {
        page.removeAllViews();
        List<String> labels = new ArrayList<>();
        // For components, the rows are the class names of all activities, services, receivers and
        // providers; a group that is missing is skipped.
        if (screen.equals("components")) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
                for (ComponentInfo[] group : new ComponentInfo[][]{info.activities, info.services, info.receivers, info.providers})
                    if (group != null) for (ComponentInfo component : group) labels.add(component.name);
            } catch (PackageManager.NameNotFoundException missing) {
                // The error text is left on the page with no button.
                text(getString(R.string.app_unavailable));
                return;
            }
        } else for (int option : action.options) labels.add(SimulationAction.text(this, option));
        Toolbar toolbar = findViewById(R.id.toolbar_top);
        toolbar.setSubtitle(action.label(this) + " · " + app.label);
        toolbar.setSubtitleTextColor(0xffcccccc);
        ListView list = list(labels, true);
        if (!screen.equals("components"))
            for (int i = 0; i < labels.size(); i++) list.setItemChecked(i, action.defaultChecked(i));
        // The button text tells rebuild actions from patches by the "rebuild_" id prefix. The
        // chosen labels, not the string ids, are what previewSelection receives.
        button(getString(action.id.startsWith("rebuild_") ? R.string.lp_create_perm_ok : R.string.lp_patch_ok), () -> {
            List<String> chosen = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < labels.size(); i++) if (checked.get(i)) chosen.add(labels.get(i));
            simulation.previewSelection(app, action, chosen);
        });
    }

    private void appList(IntConsumer chosen) {
        List<String> labels = new ArrayList<>();
        for (InstalledApp candidate : apps) labels.add(candidate.label + "\n" + candidate.packageName);
        list(labels, false).setOnItemClickListener((parent, view, which, id) -> chosen.accept(which));
    }

    private void text(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextAppearance(BaseActivity.textAppearance(settings));
        text.setTextColor(0xffcccccc);
        text.setTextIsSelectable(true);
        // 10 dp of padding converted to pixels.
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        LpTypography.apply(text, 400);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        // Height 0 with weight 1 makes the view fill the space left after fixed-height views such
        // as the button.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    private ListView list(List<String> labels, boolean checks) {
        ListView list = new ListView(this);
        list.setId(R.id.menu_list);
        list.setAdapter(new ArrayAdapter<>(this, checks ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, labels));
        // Multiple choice mode is what makes getCheckedItemPositions report the ticked rows.
        if (checks) list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return list;
    }

    private void button(String label, Runnable click) {
        Button button = new Button(this, null, 0, R.style.ButtonDarkStyle);
        button.setText(label);
        button.setOnClickListener(v -> click.run());
        page.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
}
