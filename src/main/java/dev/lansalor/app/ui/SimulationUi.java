/*
 * Drives a chain of dialogs: the user picks an app, then a simulated action and its options, then
 * watches a timed progress dialog. Each run is saved through SimulationStore and can be reopened
 * later from a history list. Only one dialog is up at a time, since each screen is opened through
 * display, which first dismisses the last one. The page field names the current screen so that
 * save and restore can rebuild it after the activity is recreated. While progress is shown, a
 * main-looper Handler runs tick every 100 ms, pause writes the elapsed time back to the store, and
 * persist spreads each write over every run of a batch. Call inventory before restore or any
 * picker, because app lookups search that list.
 */
package dev.lansalor.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.lansalor.app.R;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.simulation.SimulationAction;
import dev.lansalor.app.simulation.SimulationRun;
import dev.lansalor.app.simulation.SimulationStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Menus, option chooser and timed progress dialogs for simulated actions, with saved history.
 */
final class SimulationUi implements AutoCloseable {

    private final LpShellActivity activity;
    private final SimulationStore store;
    /**
     * Runs on the main looper, so tick can update views directly; pauseWithoutSave clears every
     * pending post at once with removeCallbacksAndMessages(null).
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * A sorted copy of the inventory. Picker rows are built from it in order, so a clicked row
     * position indexes straight into this list.
     */
    private final List<InstalledApp> apps = new ArrayList<>();
    /**
     * Runs started together by previewBatch. It is empty for a single run; when it is not empty,
     * persist writes every entry and run holds its first element. The field is reassigned by
     * previewBatch and persist, not only cleared.
     */
    private List<SimulationRun> batch = new ArrayList<>();

    private Dialog dialog;
    /**
     * page holds the screen key that save writes and restore reads back, such as "menu",
     * "options", "progress" or "history". panel picks which actions entries offers; pickAction
     * sets it to the form "pick:" plus an action id.
     */
    private String page = "", panel = "patches";
    private InstalledApp app;
    private SimulationAction action;
    private SimulationRun run;
    private ProgressBar progress;
    private TextView progressText;
    private TextView progressCount;
    /**
     * True only while a tick is scheduled. resume checks it so that it never posts tick twice.
     */
    private boolean ticking;
    /**
     * Holds one flag per option of action, at the same index as the option, and is kept in step
     * with the check boxes by their listeners.
     */
    private boolean[] checked;
    /**
     * The elapsed time is baseElapsed + now - baseTime. For example, a run saved at 4000 ms and
     * resumed at clock 10000 reads 4500 ms at clock 10500.
     */
    private long baseElapsed;
    private long baseTime;
    /**
     * The phase last written to the store. tick saves only when the phase moves past it or the run
     * ends, which avoids a write on every 100 ms tick.
     */
    private int savedPhase;

    SimulationUi(LpShellActivity activity) {
        this.activity = activity;
        this.store = new SimulationStore(activity);
    }

    /**
     * Replaces the list rather than merging into it, and sorts by label ignoring case, so "apple"
     * comes before "Banana".
     */
    void inventory(List<InstalledApp> inventory) {
        apps.clear();
        apps.addAll(inventory);
        apps.sort(Comparator.comparing(app -> app.label, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Saves any running progress first, then lists the panel's actions for the app, followed by
     * History and, on the tools panel only, Extras. With 3 entries, rows 0 to 2 open options, row
     * 3 opens history and row 4 opens extras.
     */
    void appMenu(InstalledApp selected, String targetPanel) {
        pause();
        app = selected;
        panel = targetPanel;
        page = "menu";
        SimulationAction[] entries = entries();
        List<MenuRow> rows = new ArrayList<>();
        for (SimulationAction entry : entries)
            rows.add(new MenuRow(entry.label(activity), entry.icon, entry.color));
        rows.add(new MenuRow(activity.getString(R.string.action_history),
                R.drawable.lp_context_restore, 0xffcccccc));
        if (panel.equals("tools"))
            rows.add(new MenuRow(activity.getString(R.string.extras_title),
                    R.drawable.lp_star, 0xfffeeb9c));
        menu(app.label, null, rows, which -> {
            // entries is captured once above, so these index checks match the rows that were built
            // even if app state changes later.
            if (which == entries.length) history(app.packageName);
            else if (which > entries.length) { dismiss(); page = ""; activity.openExtras(app.packageName); }
            else options(entries[which], null);
        }, this::dismiss);
    }

    /**
     * On the tools panel, SimulationAction.TOOLS is filtered by app state. System apps lose CLONE,
     * MAKE_SYSTEM and MOVE_SYSTEM, and non-system apps lose INTEGRATE_UPDATE. FREEZE shows only
     * for enabled apps and UNFREEZE only for disabled ones. Any panel not matched here falls back
     * to PATCHES.
     */
    private SimulationAction[] entries() {
        if (panel.equals("tools")) {
            List<SimulationAction> entries = new ArrayList<>();
            for (SimulationAction item : SimulationAction.TOOLS)
                if ((!app.system || (item != SimulationAction.CLONE
                        && item != SimulationAction.MAKE_SYSTEM
                        && item != SimulationAction.MOVE_SYSTEM))
                        && (app.system || item != SimulationAction.INTEGRATE_UPDATE)
                        && (item != SimulationAction.FREEZE || app.enabled)
                        && (item != SimulationAction.UNFREEZE || !app.enabled))
                    entries.add(item);
            return entries.toArray(new SimulationAction[0]);
        }
        if (panel.equals("backups")) return new SimulationAction[]{
                SimulationAction.BACKUP_APK, SimulationAction.BACKUP_DATA, SimulationAction.RESTORE};
        if (panel.equals("rebuild")) return new SimulationAction[]{
                SimulationAction.REBUILD, SimulationAction.CLONE, SimulationAction.MULTI};
        return SimulationAction.PATCHES;
    }

    /**
     * Opens the options for one action directly. panel is set to tools so that going back from
     * options lands on the tools app menu.
     */
    void action(InstalledApp selected, SimulationAction selectedAction) {
        app = selected;
        panel = "tools";
        options(selectedAction, null);
    }

    /**
     * Routes a top-level choice by panel name. "history" lists every run, "pick:<id>" opens the
     * app picker for that action, and the listed names are handed to the activity's menu screen
     * after the dialog closes. "switchers" shows the toggle dialog, and any other name shows the
     * app picker for that panel.
     */
    void global(String targetPanel) {
        pause();
        panel = targetPanel;
        if (panel.equals("history")) { history(null); return; }
        if (panel.startsWith("pick:")) {
            // substring(5) drops the five-character "pick:" prefix, leaving the action id.
            pickAction(SimulationAction.find(panel.substring(5)));
            return;
        }
        if (panel.equals("tools") || panel.equals("backups")
                || panel.equals("rebuild") || panel.equals("custom")
                || panel.equals("latest") || panel.equals("help")
                || panel.equals("about") || panel.equals("updates")
                || panel.equals("share")) {
            dismiss();
            page = "";
            activity.openMenuScreen(panel, null, null);
            return;
        }
        if (panel.equals("switchers")) { switchers(); return; }
        // Picker rows follow the order of apps, so which is an index into it.
        page = "picker";
        List<MenuRow> rows = new ArrayList<>();
        for (InstalledApp candidate : apps)
            rows.add(new MenuRow(candidate.label + "\n" + candidate.packageName, 0, 0xffa1c2f3));
        menu(activity.getString(R.string.select_application), null, rows, which -> {
            if (panel.equals("custom")) {
                app = apps.get(which);
                options(SimulationAction.CUSTOM, null);
            } else appMenu(apps.get(which), panel);
        }, this::dismiss);
    }

    /**
     * Redirecting actions (custom, components and the three submenus) hand off and return before
     * pause runs; the others build a confirm or checklist dialog. A restored array is used only
     * when its length matches the option count, and it is cloned first. Defaults are applied only
     * when restored is null, so a restored array of the wrong length leaves every option
     * unchecked.
     */
    private void options(SimulationAction selected, boolean[] restored) {
        if (selected == SimulationAction.CUSTOM
                || selected == SimulationAction.REBUILD_CUSTOM) {
            dismiss();
            page = "";
            activity.openMenuScreen("custom", app.packageName, selected.id);
            return;
        }
        if (selected == SimulationAction.COMPONENTS
                || selected == SimulationAction.REBUILD_COMPONENTS) {
            dismiss();
            page = "";
            activity.openMenuScreen("components", app.packageName, selected.id);
            return;
        }
        if (selected == SimulationAction.ADS) { adsMenu(); return; }
        if (selected == SimulationAction.BACKUP_MENU) { backupMenu(); return; }
        if (selected == SimulationAction.REBUILD) { rebuildMenu(); return; }
        pause();
        action = selected;
        page = "options";
        checked = restored != null && restored.length == action.options.length
                ? restored.clone() : new boolean[action.options.length];
        if (restored == null) {
            for (int index = 0; index < checked.length; index++)
                checked[index] = action.defaultChecked(index);
        }
        LpDialog lp = new LpDialog(activity, action.label(activity),
                app.label + "\n" + app.packageName);
        // An action with a single option needs no checklist. That option is forced on and a plain
        // yes/no prompt is shown instead.
        if (action.options.length == 1) {
            checked[0] = true;
            lp.button(R.id.button_no, activity.getString(R.string.lp_no), this::optionsBack);
            lp.button(R.id.button_yes, activity.getString(R.string.lp_Yes), this::start);
            display(lp, this::optionsBack);
            return;
        }
        LinearLayout choices = new LinearLayout(activity);
        choices.setOrientation(LinearLayout.VERTICAL);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < action.options.length; i++) {
            int index = i;
            // A non-zero value is a string resource used as a heading above option i; zero means
            // no heading.
            int section = action.sectionBefore(i);
            if (section != 0) {
                TextView heading = new TextView(activity);
                heading.setText(section);
                heading.setTextColor(0xffffffff);
                heading.setBackgroundColor(0xff444444);
                heading.setPadding(dp(5), dp(3), dp(5), dp(3));
                heading.setTextAppearance(BaseActivity.textAppearance(activity.settings));
                LpTypography.apply(heading, 700);
                choices.addView(heading);
            }
            View row = activity.getLayoutInflater().inflate(
                    R.layout.lp_selectpatch, choices, false);
            TextView title = row.findViewById(R.id.txtTitle);
            title.setText(SimulationAction.text(activity, action.options[index]));
            title.setTextAppearance(BaseActivity.textAppearance(activity.settings));
            title.setTextColor(action.optionColor(index));
            TextView status = row.findViewById(R.id.txtStatus);
            // A description of 0 means the option has none, so the status line is hidden.
            int description = SimulationAction.description(action.options[index]);
            status.setVisibility(description == 0 ? View.GONE : View.VISIBLE);
            if (description != 0) {
                status.setText(description);
                status.setTextColor(0xff888888);
                status.setTextSize(14);
            }
            CheckBox box = row.findViewById(R.id.CheckBox1);
            box.setChecked(checked[index]);
            // The box itself does not take taps. A tap on the row toggles it, so every change goes
            // through the listener below.
            box.setClickable(false);
            boxes.add(box);
            // Records the new flag. When an option is turned on, every option marked mutually
            // exclusive with it is unchecked, which fires that box's own listener and clears its
            // flag. Yes is then enabled only while at least one option is checked.
            box.setOnCheckedChangeListener((button, enabled) -> {
                checked[index] = enabled;
                if (enabled) for (int other = 0; other < boxes.size(); other++)
                    if (action.mutuallyExclusive(index, other)) boxes.get(other).setChecked(false);
                lp.content().findViewById(R.id.button_yes).setEnabled(anyChecked());
            });
            row.setOnClickListener(rowView -> box.setChecked(!box.isChecked()));
            LpTypography.applyTree(row);
            LpTypography.apply(title, 700);
            status.setTypeface(Typeface.create(status.getTypeface(), Typeface.ITALIC));
            choices.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(choices);
        ((LinearLayout) lp.content().findViewById(R.id.message_layout))
                .addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        lp.button(R.id.button_no, activity.getString(R.string.lp_cancel), this::optionsBack);
        // Actions whose id starts with "rebuild_" get a different confirm label from patch
        // actions.
        lp.button(R.id.button_yes, activity.getString(
                action.id.startsWith("rebuild_") ? R.string.lp_create_perm_ok
                        : R.string.lp_patch_ok), this::start);
        lp.content().findViewById(R.id.button_yes).setEnabled(anyChecked());
        display(lp, this::optionsBack);
        // Runs after display, capping the scroll area at 48% of the screen height.
        constrain(scroll, choices);
    }

    /**
     * "rebuild_" actions came from the rebuild submenu, so back returns there; all other actions
     * return to the app menu.
     */
    private void optionsBack() {
        if (action.id.startsWith("rebuild_")) rebuildMenu();
        else appMenu(app, panel);
    }

    /**
     * Starts a single run with option strings supplied by the caller, skipping the options dialog.
     * An empty list does nothing. batch is cleared so that persist saves only this run.
     */
    void previewSelection(InstalledApp selected, SimulationAction selectedAction,
            List<String> choices) {
        if (choices.isEmpty()) return;
        pause();
        batch.clear();
        app = selected;
        action = selectedAction;
        try {
            run = store.start(app.packageName, app.label, action.id, choices);
            showProgress();
        } catch (SQLException error) { error(); }
    }

    /**
     * Starts one run per target. The option list of each run is only the action's label. The first
     * returned run becomes run and the first target becomes app, and the progress text adds "(+n)"
     * for the others.
     */
    void previewBatch(List<InstalledApp> targets, SimulationAction selectedAction) {
        if (targets.isEmpty()) return;
        pause();
        app = targets.get(0);
        action = selectedAction;
        List<String> packages = new ArrayList<>(), labels = new ArrayList<>();
        for (InstalledApp target : targets) {
            packages.add(target.packageName);
            labels.add(target.label);
        }
        try {
            batch = store.startBatch(packages, labels, action.id,
                    Collections.singletonList(action.label(activity)));
            run = batch.get(0);
            showProgress();
        } catch (SQLException error) { error(); }
    }

    /**
     * A single run is saved as it is. In a batch, each stored run is advanced to value's elapsedMs
     * and cancelled if value is cancelled, so every run moves together. For example, a batch of 3
     * and a value cancelled at 7000 ms gives three runs each advanced to 7000 ms and cancelled.
     * The first saved run is returned.
     */
    private SimulationRun persist(SimulationRun value) {
        if (batch.isEmpty()) return store.save(value);
        List<SimulationRun> updates = new ArrayList<>();
        for (SimulationRun record : batch) {
            SimulationRun next = record.advance(value.elapsedMs);
            updates.add(value.state == SimulationRun.State.CANCELLED ? next.cancel() : next);
        }
        batch = store.saveBatch(updates);
        return batch.get(0);
    }

    /**
     * Shows an app picker for one fixed action; a tap goes straight to that action's options.
     * panel encodes the action so that restore can rebuild this same picker through global.
     */
    void pickAction(SimulationAction selected) {
        panel = "pick:" + selected.id;
        page = "picker";
        List<MenuRow> rows = new ArrayList<>();
        for (InstalledApp candidate : apps)
            rows.add(new MenuRow(candidate.label, 0, 0xffa1c2f3));
        menu(selected.label(activity), null, rows, which -> action(apps.get(which), selected), this::dismiss);
    }

    /**
     * Ads submenu of three actions; back returns to the app menu.
     */
    private void adsMenu() {
        page = "ads_menu";
        SimulationAction[] entries = {SimulationAction.DISABLE_AD_SERVICES,
                SimulationAction.ADS_PATCH, SimulationAction.AD_ACTIVITIES};
        actionMenu(activity.getString(R.string.lp_contextads), entries, () -> appMenu(app, panel));
    }

    private void backupMenu() {
        page = "backup_menu";
        actionMenu(activity.getString(R.string.lp_contextbackup), new SimulationAction[]{
                SimulationAction.BACKUP_APK, SimulationAction.BACKUP_DATA}, () -> appMenu(app, panel));
    }

    /**
     * Shared list for the submenus: a tap opens the options for that entry, and Close or the back
     * key runs back.
     */
    private void actionMenu(String title, SimulationAction[] entries, Runnable back) {
        List<MenuRow> rows = new ArrayList<>();
        for (SimulationAction item : entries) rows.add(new MenuRow(item.label(activity), item.icon, item.color));
        menu(title, null, rows, which -> options(entries[which], null), back);
    }

    /**
     * Returns false for an action with no options, since the loop never runs.
     */
    private boolean anyChecked() {
        for (boolean enabled : checked) if (enabled) return true;
        return false;
    }

    /**
     * Stores the display text of each checked option, not its index, and starts a new single run.
     */
    private void start() {
        batch.clear();
        List<String> selected = new ArrayList<>();
        for (int index = 0; index < checked.length; index++)
            if (checked[index])
                selected.add(SimulationAction.text(activity, action.options[index]));
        try {
            run = store.start(app.packageName, app.label, action.id, selected);
            showProgress();
        } catch (SQLException error) { error(); }
    }

    /**
     * A run that is not RUNNING goes straight to result. action is reloaded from the run because
     * history and restore reach here without setting it. The dialog is built directly rather than
     * through display, and both the Cancel button and the back key lead to cancel. resume then
     * starts the ticks.
     */
    private void showProgress() {
        if (run.state != SimulationRun.State.RUNNING) { result(run); return; }
        page = "progress";
        action = SimulationAction.find(run.actionId);
        dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View body = activity.getLayoutInflater().inflate(R.layout.lp_progress_dialog, null);
        body.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
        body.findViewById(R.id.line0).setVisibility(View.VISIBLE);
        ((TextView) body.findViewById(R.id.title_text)).setText(action.label(activity));
        ImageView icon = body.findViewById(R.id.title_icon);
        icon.setImageResource(action.icon);
        icon.setVisibility(View.VISIBLE);
        progressText = body.findViewById(R.id.dialog_message);
        progressCount = body.findViewById(R.id.increment_text_progress);
        body.findViewById(R.id.increment_info_layout).setVisibility(View.VISIBLE);
        progress = body.findViewById(R.id.progressBarIncrement);
        progress.setVisibility(View.VISIBLE);
        progress.setMax(100);
        Button cancel = new Button(activity, null, 0, R.style.ButtonDarkStyle);
        cancel.setText(R.string.lp_cancel);
        cancel.setOnClickListener(button -> cancel());
        ((LinearLayout) body).addView(cancel,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LpTypography.applyTree(body);
        dialog.setContentView(body);
        // A tap outside does not cancel the run, but the back key still does, through the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(current -> cancel());
        dialog.show();
        size(dialog);
        resume();
    }

    /**
     * Phase 1 shows the action's own title. Phase 3 shows step3 unless the action is a rebuild or
     * CLONE. Every other phase indexes the table clamped to 0..5, so phase 3 for a rebuild gives
     * step7, phase 9 gives preparing_result and -1 gives step1.
     */
    private int phaseLabel(int phase) {
        int[] labels = {R.string.lp_patch_step1, R.string.lp_patch_step2, R.string.lp_patch_step3,
                R.string.lp_patch_step7, R.string.lp_patch_step6, R.string.preparing_result};
        if (phase == 1) return action.title;
        if (phase == 3 && !action.id.startsWith("rebuild")
                && action != SimulationAction.CLONE) return R.string.lp_patch_step3;
        return labels[Math.max(0, Math.min(5, phase))];
    }

    /**
     * Lists the rebuild actions with the app label as subtitle; back returns to the app menu.
     */
    private void rebuildMenu() {
        page = "rebuild_menu";
        List<MenuRow> rows = new ArrayList<>();
        for (SimulationAction entry : SimulationAction.REBUILDS)
            rows.add(new MenuRow(entry.label(activity), entry.icon, entry.color));
        menu(activity.getString(R.string.lp_createapk), app.label, rows,
                which -> options(SimulationAction.REBUILDS[which], null), () -> appMenu(app, panel));
    }

    /**
     * Acts only on the progress screen, with a run set and no tick pending. The run is reloaded
     * from the store: if it is missing the dialog closes, and if it has finished the result is
     * shown. Otherwise the time base and phase are captured and ticking starts.
     */
    void resume() {
        if (!page.equals("progress") || run == null || ticking) return;
        run = store.find(run.id);
        if (run == null) { dismiss(); page = ""; return; }
        if (run.state != SimulationRun.State.RUNNING) { result(run); return; }
        baseElapsed = run.elapsedMs;
        baseTime = SystemClock.elapsedRealtime();
        savedPhase = run.phase();
        ticking = true;
        timer.post(tick);
    }

    void pause() {
        // Returns at once when no tick is pending, so every screen change can call pause without
        // writing anything.
        if (!ticking) return;
        pauseWithoutSave();
        // The elapsed time written on pause is the real time since baseTime, as on the tick path.
        SimulationRun updated = run.advance(baseElapsed + SystemClock.elapsedRealtime() - baseTime);
        try { run = persist(updated); } catch (SQLException error) { error(); }
    }

    /**
     * Stops the timer without writing. It is used where the run has just been saved or a store
     * error must not be followed by another write.
     */
    private void pauseWithoutSave() {
        ticking = false;
        timer.removeCallbacksAndMessages(null);
    }

    /**
     * Each tick updates the bar, the percentage and the label with the current phase. It writes to
     * the store only when the phase changes or the run leaves RUNNING. If a write fails, ticking
     * stops before the error dialog is shown. A finished run shows its result; otherwise the tick
     * runs again in 100 ms.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!ticking || run == null) return;
            run = run.advance(baseElapsed + SystemClock.elapsedRealtime() - baseTime);
            progress.setProgress(run.progress());
            progressCount.setText(run.progress() + "%");
            progressText.setText(run.appLabel
                    + (batch.size() > 1 ? " (+" + (batch.size() - 1) + ")" : "")
                    + "\n" + SimulationAction.text(activity, phaseLabel(run.phase())));
            if (run.phase() != savedPhase || run.state != SimulationRun.State.RUNNING) try {
                run = persist(run);
                savedPhase = run.phase();
            } catch (SQLException error) { pauseWithoutSave(); error(); return; }
            if (run.state != SimulationRun.State.RUNNING) {
                ticking = false;
                result(run);
            } else timer.postDelayed(this, 100);
        }
    };

    /**
     * pause first saves the latest elapsed time. The cancelled state is then persisted, across the
     * whole batch if there is one, and shown as a result.
     */
    private void cancel() {
        pause();
        if (run == null) return;
        try {
            run = persist(run.cancel());
            result(run);
        } catch (SQLException error) { error(); }
    }

    /**
     * Opens a saved run from outside this class. batch is cleared so that result lists no batch
     * and later writes touch only this run.
     */
    void showRecord(SimulationRun saved) {
        pause();
        batch.clear();
        result(saved);
    }

    /**
     * Stops the timer without saving, since callers have already persisted the run. The text lists
     * the app, the end state, the selected options as bullets and the saved progress. Batch labels
     * appear only when more than one run is present. The activity is told the preview changed, and
     * both OK and the back key return to the app.
     */
    void result(SimulationRun saved) {
        pauseWithoutSave();
        run = saved;
        page = "result";
        SimulationAction selected = SimulationAction.find(saved.actionId);
        StringBuilder log = new StringBuilder(saved.appLabel)
                .append('\n').append(saved.packageName).append("\n\n");
        log.append(activity.getString(saved.state == SimulationRun.State.COMPLETED
                ? R.string.preview_complete : R.string.preview_cancelled)).append("\n\n");
        log.append(activity.getString(R.string.selected_options)).append('\n');
        for (String option : saved.options) log.append("\u2022 ").append(option).append('\n');
        log.append('\n').append(activity.getString(R.string.progress_saved, saved.progress()))
                .append("\n\n");
        if (batch.size() > 1) {
            for (SimulationRun record : batch) log.append(record.appLabel).append('\n');
            log.append('\n');
        }
        log.append(activity.getString(R.string.preview_effect));
        activity.onPreviewChanged();
        LpDialog lp = new LpDialog(activity, selected.label(activity), log.toString());
        TextView message = lp.content().findViewById(R.id.dialog_message);
        message.setTextSize(16);
        message.setTextIsSelectable(true);
        lp.button(R.id.button_neutral, activity.getString(R.string.action_history),
                () -> history(saved.packageName));
        lp.button(R.id.button_yes, "Ok", () -> returnToApp(saved.packageName));
        display(lp, () -> returnToApp(saved.packageName));
        constrain(lp.content().findViewById(R.id.dialog_message_container), message);
    }

    /**
     * If the package is not in the inventory there is no app menu to show, so its history opens
     * instead.
     */
    private void returnToApp(String pkg) {
        for (InstalledApp candidate : apps)
            if (candidate.packageName.equals(pkg)) { appMenu(candidate, panel); return; }
        history(pkg);
    }

    /**
     * A null pkg lists every run and prefixes each row with its app label. app is set to the
     * matching inventory entry, or stays null. A RUNNING record reopens its progress dialog and
     * any other opens its result; an empty list shows the no-history subtitle.
     */
    private void history(String pkg) {
        pause();
        batch.clear();
        page = "history";
        app = null;
        for (InstalledApp candidate : apps)
            if (candidate.packageName.equals(pkg)) { app = candidate; break; }
        List<SimulationRun> records = store.history(pkg);
        List<MenuRow> rows = new ArrayList<>();
        DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (SimulationRun saved : records) {
            SimulationAction entry = SimulationAction.find(saved.actionId);
            String state = activity.getString(saved.state == SimulationRun.State.RUNNING
                    ? R.string.action_resume : saved.state == SimulationRun.State.COMPLETED
                    ? R.string.action_completed : R.string.action_cancelled);
            rows.add(new MenuRow((pkg == null ? saved.appLabel + " · " : "") + entry.label(activity)
                    + "\n" + date.format(new Date(saved.createdAt)) + " · " + state,
                    entry.icon, entry.color));
        }
        menu(activity.getString(R.string.action_history), records.isEmpty()
                ? activity.getString(R.string.no_action_history) : null, rows, which -> {
            run = records.get(which);
            if (run.state == SimulationRun.State.RUNNING) showProgress();
            else result(run);
        }, this::dismiss);
    }

    /**
     * Four on/off switches stored in the private "local_switchers" preferences under keys
     * "switch_0" to "switch_3", all false by default. Each tap flips its key with apply() and
     * redraws the list. OK only shows a confirmation, since the values are already written.
     */
    private void switchers() {
        page = "switchers";
        SharedPreferences prefs = activity.getSharedPreferences("local_switchers", Context.MODE_PRIVATE);
        int[] labels = {R.string.lp_billing_hack_menu,
                R.string.lp_billing_proxy_server_for_support_patch_inapp,
                R.string.lp_switcher_auto_backup, R.string.lp_switcher_auto_backup_only_gp};
        int[] descriptions = {R.string.lp_billing_hack_menu_descr,
                R.string.lp_billing_proxy_server_for_support_patch_descr,
                R.string.lp_switcher_auto_backup_descr,
                R.string.lp_switcher_auto_backup_only_gp_descr};
        LpDialog lp = new LpDialog(activity, activity.getString(R.string.lp_toolbar_switchers), null);
        ListView list = lp.content().findViewById(R.id.dialog_listview);
        list.setVisibility(View.VISIBLE);
        BaseAdapter switches = new BaseAdapter() {
            @Override public int getCount() { return labels.length; }
            @Override public Object getItem(int index) { return labels[index]; }
            @Override public long getItemId(int index) { return index; }
            @Override public View getView(int index, View row, ViewGroup parent) {
                if (row == null) row = activity.getLayoutInflater().inflate(
                        R.layout.lp_switchers_context_menu, parent, false);
                // The row is inflated without attaching to parent, so list layout params are set
                // here.
                row.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                boolean on = prefs.getBoolean("switch_" + index, false);
                ((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(on
                        ? R.mipmap.lp_vertical_switcher_on : R.mipmap.lp_vertical_switcher_off);
                String label = activity.getString(labels[index]);
                SpannableString text = new SpannableString(label + "\n"
                        + activity.getString(descriptions[index]));
                text.setSpan(new ForegroundColorSpan(on ? 0xff00ff00 : 0xffff0000), 0, label.length(), 0);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
                text.setSpan(new ForegroundColorSpan(0xffaaaaaa), label.length(), text.length(), 0);
                TextView title = row.findViewById(R.id.conttext);
                title.setTextAppearance(BaseActivity.textAppearance(activity.settings));
                LpTypography.apply(title, 400);
                title.setText(text);
                row.setContentDescription(label + ", " + (on ? "On" : "Off"));
                return row;
            }
        };
        list.setAdapter(switches);
        // The switch list always takes 60% of the screen height, whatever the number of rows.
        list.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * .6f)));
        list.setOnItemClickListener((adapter, view, index, id) -> {
            String key = "switch_" + index;
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply();
            switches.notifyDataSetChanged();
        });
        lp.button(R.id.button_yes, "Ok", () -> {
            LpDialog saved = new LpDialog(activity, activity.getString(R.string.lp_toolbar_switchers),
                    activity.getString(R.string.switchers_saved));
            saved.button(R.id.button_yes, "Ok", this::dismiss);
            display(saved, this::dismiss);
        });
        display(lp, this::dismiss);
    }

    /**
     * Shared list dialog. Its height is found by measuring rows at screen width minus 12dp, adding
     * 1 px per divider, until the sum reaches 57% of the screen height. On a 2000 px screen the
     * limit is 1140: five 100 px rows give 505, while twenty rows stop after twelve at 1212, which
     * is capped to 1140.
     */
    private void menu(String title, String subtitle, List<MenuRow> rows,
            IntConsumer choose, Runnable back) {
        LpDialog lp = new LpDialog(activity, title, subtitle);
        ListView list = lp.content().findViewById(R.id.dialog_listview);
        list.setVisibility(View.VISIBLE);
        list.setDivider(new ColorDrawable(0xff303030));
        list.setDividerHeight(1);
        BaseAdapter rowsAdapter = new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int index) { return rows.get(index); }
            @Override public long getItemId(int index) { return index; }
            @Override public View getView(int index, View row, ViewGroup parent) {
                if (row == null) row = activity.getLayoutInflater().inflate(
                        R.layout.lp_icon_context_menu, parent, false);
                MenuRow item = rows.get(index);
                TextView text = row.findViewById(R.id.conttext);
                text.setText(item.title);
                text.setTextAppearance(BaseActivity.textAppearance(activity.settings));
                text.setTextColor(item.color);
                LpTypography.apply(text, 700);
                ImageView icon = row.findViewById(R.id.imgIcon);
                icon.setVisibility(item.icon == 0 ? View.GONE : View.VISIBLE);
                if (item.icon != 0) {
                    icon.setImageResource(item.icon);
                    icon.setColorFilter(item.color, PorterDuff.Mode.MULTIPLY);
                }
                return row;
            }
        };
        list.setAdapter(rowsAdapter);
        int limit = (int) (activity.getResources().getDisplayMetrics().heightPixels * .57f);
        int height = 0;
        int width = activity.getResources().getDisplayMetrics().widthPixels - dp(12);
        for (int index = 0; index < rows.size() && height < limit; index++) {
            View row = rowsAdapter.getView(index, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight() + 1;
        }
        list.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(limit, height)));
        // The clicked position is passed on as is, so callers index their own lists with it.
        list.setOnItemClickListener((adapter, view, index, id) -> choose.accept(index));
        lp.button(R.id.button_no, activity.getString(R.string.close), back);
        display(lp, back);
    }

    /**
     * Dismisses the current dialog before taking the new one. The back key then runs back through
     * the cancel listener.
     */
    private void display(LpDialog lp, Runnable back) {
        dismiss();
        dialog = lp.window();
        dialog.setOnCancelListener(current -> back.run());
        lp.show();
    }

    /**
     * The cancel listener is cleared before dismissing. A null dialog is left alone.
     */
    private void dismiss() {
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Measures contents at up to screen width minus 40dp, then sets the viewport height to the
     * smaller of that and 48% of the screen height. The viewport must already have layout params.
     */
    private void constrain(View viewport, View contents) {
        int limit = (int) (activity.getResources().getDisplayMetrics().heightPixels * .48f);
        contents.measure(View.MeasureSpec.makeMeasureSpec(
                activity.getResources().getDisplayMetrics().widthPixels - dp(40),
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        viewport.getLayoutParams().height = Math.min(limit, contents.getMeasuredHeight());
        viewport.requestLayout();
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(12) is 33.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Widens the progress dialog to 98% of the screen width, with height wrapping its content.
     */
    private void size(Dialog dialog) {
        dialog.getWindow().setLayout(
                (int) (activity.getResources().getDisplayMetrics().widthPixels * .98f), WRAP_CONTENT);
    }

    /**
     * Stops the timer without saving and clears page, so a later save will not restore a screen
     * whose store write failed.
     */
    private void error() {
        pauseWithoutSave();
        page = "";
        dismiss();
        LpDialog lp = new LpDialog(activity, activity.getString(R.string.action_history),
                activity.getString(R.string.history_error));
        lp.button(R.id.button_yes, "Ok", this::dismiss);
        display(lp, this::dismiss);
    }

    /**
     * Calls pause first so that the store holds the latest elapsed time before the run id is
     * saved. page is kept only while a dialog is showing; otherwise "" is saved and restore
     * reopens nothing. The batch is saved as run ids.
     */
    void save(Bundle state) {
        pause();
        state.putString("sim_page",
                dialog != null && dialog.isShowing() ? page : "");
        state.putString("sim_panel", panel);
        state.putString("sim_pkg", app == null ? null : app.packageName);
        state.putString("sim_run", run == null ? null : run.id);
        state.putString("sim_action", action != null ? action.id : null);
        state.putBooleanArray("sim_checked", checked);
        ArrayList<String> ids = new ArrayList<>();
        for (SimulationRun record : batch) ids.add(record.id);
        state.putStringArrayList("sim_batch", ids);
    }

    /**
     * Needs inventory to be loaded first, because app is looked up by package. For progress or
     * result, the batch and run are reloaded by id, skipping ids the store no longer has. A
     * running run reopens progress, a finished one its result, and a missing run shows nothing.
     * Screens tied to an app are rebuilt only when that app is found.
     */
    void restore(Bundle state) {
        panel = state.getString("sim_panel", "patches");
        String pkg = state.getString("sim_pkg");
        for (InstalledApp candidate : apps)
            if (candidate.packageName.equals(pkg)) { app = candidate; break; }
        String savedPage = state.getString("sim_page", "");
        if (savedPage.equals("progress") || savedPage.equals("result")) {
            ArrayList<String> ids = state.getStringArrayList("sim_batch");
            batch.clear();
            if (ids != null) for (String id : ids) {
                SimulationRun record = store.find(id);
                if (record != null) batch.add(record);
            }
            run = store.find(state.getString("sim_run"));
            if (run != null) {
                if (run.state == SimulationRun.State.RUNNING) showProgress();
                else result(run);
            }
        } else if (savedPage.equals("history")) history(pkg);
        else if (savedPage.equals("switchers")) switchers();
        else if (savedPage.equals("picker")) global(panel);
        else if (app != null) {
            if (savedPage.equals("ads_menu")) adsMenu();
            else if (savedPage.equals("backup_menu")) backupMenu();
            else if (savedPage.equals("rebuild_menu")) rebuildMenu();
            else if (savedPage.equals("options"))
                options(SimulationAction.find(state.getString("sim_action")), state.getBooleanArray("sim_checked"));
            else if (savedPage.equals("menu")) appMenu(app, panel);
        }
    }

    /**
     * pause saves progress while the store is still open; only then is the store closed.
     */
    @Override public void close() {
        pause();
        dismiss();
        store.close();
    }

    /**
     * Row data for menu. An icon of 0 means no icon; color sets the text colour and is a multiply
     * filter on the icon.
     */
    private static final class MenuRow {
        final String title;
        final int icon;
        final int color;

        MenuRow(String title, int icon, int color) {
            this.title = title;
            this.icon = icon;
            this.color = color;
        }
    }
}
