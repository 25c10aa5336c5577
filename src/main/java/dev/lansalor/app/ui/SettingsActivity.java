/*
 * Shows the settings catalog as an expandable list inside the shell's content area and acts on
 * taps by row kind: check rows flip a stored boolean, back rows close the screen, and action rows
 * open dialogs, pickers or other menu screens. Import and export go through the system document
 * picker, and both results come back to onActivityResult, told apart by request code. Export
 * writes a JSON object with a format tag and a snapshot of the preferences. Import reads at most
 * 64 KiB, checks the format and the type of every allowed key before storing anything, then
 * recreates the activity. Expanded groups are saved under "expanded" and restored on recreation.
 */
package dev.lansalor.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import dev.lansalor.app.R;
import dev.lansalor.app.settings.SettingsCatalog;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class SettingsActivity extends LpShellActivity {
    /**
     * Request codes that tell import results from export results in onActivityResult, so the two
     * must differ.
     */
    private static final int IMPORT = 41;
    private static final int EXPORT = 42;
    /**
     * Index 0 is shown as "System default"; every other tag is shown in its own language, and the
     * dialog's chosen index maps straight back into this array.
     */
    private static final String[] LANGUAGES = {"system", "en", "de", "es", "fr", "it", "pt", "ru",
            "uk", "pl", "tr", "ar", "fa", "hi", "id", "ja", "ko", "zh-CN", "zh-TW"};
    private ExpandableListView list;
    private SettingsAdapter adapter;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        list = new ExpandableListView(this);
        list.setId(R.id.menu_list);
        list.setBackgroundColor(Color.BLACK);
        list.setGroupIndicator(null); list.setCacheColorHint(Color.TRANSPARENT);
        // The divider is one density-independent pixel: density 2.0 gives 2 px, and density 0.75
        // rounds to 1 px.
        list.setDivider(new ColorDrawable(0xff1f1f1f)); list.setDividerHeight(Math.round(getResources().getDisplayMetrics().density));
        content.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        adapter = new SettingsAdapter(this, settings); list.setAdapter(adapter);
        // Returning true consumes the click, so section, check, back and action rows never expand;
        // only other kinds fall through to the default expand and collapse.
        list.setOnGroupClickListener((parent, v, group, id) -> {
            SettingsCatalog.Row row = adapter.getGroup(group);
            if (row.kind == SettingsCatalog.Kind.SECTION) return true;
            // The new value is the inverse of the stored one, using the row default when nothing
            // is stored, and the refresh makes the checkbox redraw.
            if (row.kind == SettingsCatalog.Kind.CHECK) { settings.put(row.key, !settings.bool(row.key, row.defaultValue)); adapter.notifyDataSetChanged(); return true; }
            if (row.kind == SettingsCatalog.Kind.BACK) { finish(); return true; }
            if (row.kind == SettingsCatalog.Kind.ACTION) { action(row.title); return true; }
            return false;
        });
        if (saved != null) {
            int[] expanded = saved.getIntArray("expanded");
            // Saved indices at or past the current group count are skipped, so expandGroup never
            // gets an out-of-range group.
            if (expanded != null) for (int group : expanded) if (group < adapter.getGroupCount()) list.expandGroup(group);
        }
        String action = getIntent().getStringExtra("action");
        // Runs only on first creation, so a recreate does not reopen the picker, and post defers
        // it until onCreate has finished.
        if (saved == null && action != null) list.post(() -> {
            if (action.equals("import")) importSettings();
            else if (action.equals("export")) exportSettings();
        });
    }
    /**
     * Refreshes the rows and reapplies orientation after a preference changes elsewhere.
     */
    public void preferenceChanged() { adapter.notifyDataSetChanged(); applyOrientation(); }
    /**
     * Dispatches on the row's title resource; titles without a branch go to unavailable.
     */
    private void action(int title) {
        // The days_on_up edit clamps to 0..365, so "500" is stored as 365 and "-3" as 0; text that
        // is not a number stores nothing and shows a message.
        if (title == R.string.lp_langmenu) language();
        else if (title == R.string.lp_days_on_up) LpDialog.edit(this, getString(title), Integer.toString(settings.number("days_on_up", 1)), true, v -> { try { settings.put("days_on_up", Math.max(0, Math.min(365, Integer.parseInt(v)))); } catch (NumberFormatException ex) { LpDialog.message(this, getString(title), "Enter a number between 0 and 365."); } });
        else if (title == R.string.lp_dir_change) LpDialog.edit(this, getString(title), settings.text("basepath", getFilesDir().getAbsolutePath()), false, v -> settings.put("basepath", v));
        else if (title == R.string.lp_change_lp_name) LpDialog.edit(this, getString(title), settings.text("app_label", "LP Rebuild"), false, v -> settings.put("app_label", v));
        else if (title == R.string.lp_reset_dialog_settings) LpDialog.confirm(this, getString(title), getString(R.string.lp_message_reset_dialog_settings), () -> { settings.put("dialog_defaults_reset", true); LpDialog.message(this, getString(title), getString(R.string.lp_message_reset_dialog_settings_done)); });
        else if (title == R.string.lp_import_settings) importSettings();
        else if (title == R.string.lp_export_settings) exportSettings();
        else if (title == R.string.lp_help) showHelp();
        else if (title == R.string.lp_aboutmenu) showAbout();
        else if (title == R.string.lp_update_lp) openMenuScreen("updates", null, null);
        else if (title == R.string.lp_sendlog) openMenuScreen("logs", null, null);
        else unavailable(getString(title));
    }
    private void language() {
        String[] names = new String[LANGUAGES.length]; names[0] = "System default";
        String current = settings.text("language", "system");
        int selected = 0;
        // Marks the stored tag as preselected; an unknown stored tag leaves index 0 selected.
        for (int i = 1; i < LANGUAGES.length; i++) { Locale locale = Locale.forLanguageTag(LANGUAGES[i]); names[i] = locale.getDisplayName(locale); if (current.equals(LANGUAGES[i])) selected = i; }
        // The activity is recreated after storing the choice so the new language takes effect.
        LpDialog.choices(this, getString(R.string.lp_langmenu), names, selected, index -> { settings.put("language", LANGUAGES[index]); recreate(); });
    }
    /**
     * The picker is filtered to openable JSON documents, and its result arrives in
     * onActivityResult under IMPORT.
     */
    private void importSettings() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE), IMPORT); }
    /**
     * Suggests a file name for the new document; the actual writing happens in onActivityResult
     * under EXPORT.
     */
    private void exportSettings() { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "lp-rebuild-settings.json"), EXPORT); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a result without a URI does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == EXPORT) {
                JSONObject document = new JSONObject();
                // Import rejects any document without this exact tag.
                document.put("format", "lp-rebuild-settings-v1");
                document.put("preferences", new JSONObject(settings.snapshot()));
                // A null stream is turned into an IOException, so it reaches the catch below and
                // is reported like any other failure.
                try (java.io.OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    if (output == null) throw new java.io.IOException("No output stream");
                    output.write(document.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                LpDialog.message(this, getString(R.string.lp_export_settings), "Settings exported.");
            } else if (request == IMPORT) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream input = getContentResolver().openInputStream(data.getData())) {
                    if (input == null) throw new java.io.IOException("No input stream");
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The cap is checked before each write: 63,000 bytes held plus a
                        // 4,096-byte read gives 67,096, which is over 65,536 and aborts.
                        if (bytes.size() + read > 65536) throw new java.io.IOException("Settings file is too large");
                        bytes.write(buffer, 0, read);
                    }
                }
                // Decoded as UTF-8, the same charset export writes.
                JSONObject document = new JSONObject(bytes.toString(java.nio.charset.StandardCharsets.UTF_8.name()));
                // optString returns an empty string for a missing key, so a file without a format
                // field is rejected too.
                if (!"lp-rebuild-settings-v1".equals(document.optString("format"))) throw new java.io.IOException("Not an LP Rebuild settings file");
                JSONObject values = document.getJSONObject("preferences");
                // Allowed keys are this fixed list plus every key in the catalog rows; any other
                // key in the file is silently ignored.
                java.util.Set<String> allowed = new java.util.HashSet<>(Arrays.asList("viewsize", "sortby", "orientstion", "root_force", "use_app_process", "use_splite_installer_for_apk_files", "apkname", "default_icon_for_lp", "language", "days_on_up", "basepath", "app_label", "lvlapp", "adsapp", "customapp", "modifapp", "fixedapp", "noneapp", "systemapp"));
                for (SettingsCatalog.Row row : SettingsCatalog.rows()) if (row.key != null) allowed.add(row.key);
                // Keys listed here must hold integers and keys in the next set must hold strings;
                // every other allowed key must be a boolean.
                java.util.Set<String> integers = new java.util.HashSet<>(Arrays.asList("viewsize", "sortby", "orientstion", "root_force", "apkname", "default_icon_for_lp", "days_on_up"));
                java.util.Set<String> strings = new java.util.HashSet<>(Arrays.asList("language", "basepath", "app_label"));
                // Check every known key's type before applying any value.
                for (java.util.Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String key = it.next(); if (!allowed.contains(key)) continue;
                    Object value = values.get(key);
                    // For example, "days_on_up": "5" is a String, so it fails and the whole import
                    // stops before any value is stored.
                    boolean valid = integers.contains(key) ? (value instanceof Integer) : strings.contains(key) ? (value instanceof String) : (value instanceof Boolean);
                    if (!valid) throw new java.io.IOException("Invalid preference type: " + key);
                }
                for (java.util.Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String key = it.next(); if (!allowed.contains(key)) continue;
                    Object value = values.get(key);
                    // The runtime type of the value picks the put overload, and the first pass has
                    // already confirmed it matches the key.
                    if (value instanceof Boolean) settings.put(key, (Boolean) value);
                    else if (value instanceof Integer) settings.put(key, (Integer) value);
                    else if (value instanceof String) settings.put(key, (String) value);
                }
                // Recreating rebuilds the screen so imported values such as the language take
                // effect.
                recreate();
            }
        } catch (Exception error) { LpDialog.message(this, getString(R.string.lp_settings), "Could not read or save settings: " + error.getMessage()); }
    }
    @Override protected void onSaveInstanceState(Bundle saved) {
        java.util.ArrayList<Integer> expanded = new java.util.ArrayList<>();
        // Collects the indices of open groups; they are read back under the same key in onCreate.
        for (int i = 0; i < adapter.getGroupCount(); i++) if (list.isGroupExpanded(i)) expanded.add(i);
        int[] values = new int[expanded.size()];
        for (int i = 0; i < values.length; i++) values[i] = expanded.get(i);
        saved.putIntArray("expanded", values); super.onSaveInstanceState(saved); }
    /**
     * Both transition resources are 0, so the screen closes without an exit animation.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(0, 0); }
}
