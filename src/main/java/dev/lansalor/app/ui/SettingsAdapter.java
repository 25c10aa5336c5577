/*
 * Shows the settings catalog as an expandable list in which every catalog row is a group and only
 * choice rows have children, one per choice. Every view is inflated fresh and reads its current
 * value from AppSettings at that moment, so a stored change appears the next time the list
 * redraws. Check and choice groups share one layout: a check row shows a checkbox, and a choice
 * row shows the chosen label as status text. Tapping a child writes the new number and then calls
 * activity.preferenceChanged().
 */
package dev.lansalor.app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dev.lansalor.app.R;
import dev.lansalor.app.settings.AppSettings;
import dev.lansalor.app.settings.SettingsCatalog;

import java.util.List;

/**
 * Settings rows. Check and choice rows use the option row layout, the others the menu row.
 * Rows are never recycled, since the kinds use different layouts.
 */
final class SettingsAdapter extends BaseExpandableListAdapter {
    private final SettingsActivity activity;
    private final AppSettings settings;
    /**
     * Loaded once, when the adapter is built. A group's position in this list is also its id, and
     * child ids are plain positions, which is why hasStableIds reports false.
     */
    private final List<SettingsCatalog.Row> rows = SettingsCatalog.rows();

    SettingsAdapter(SettingsActivity activity, AppSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override public int getGroupCount() { return rows.size(); }
    @Override public SettingsCatalog.Row getGroup(int group) { return rows.get(group); }
    @Override public long getGroupId(int group) { return group; }
    /**
     * Only CHOICE rows expand. Check, section, back and any other kinds report no children, so
     * getChild is never asked for their choices.
     */
    @Override public int getChildrenCount(int group) { return rows.get(group).kind == SettingsCatalog.Kind.CHOICE ? rows.get(group).choices.length : 0; }
    /**
     * The value is the choice's string resource id, which getGroupView resolves with getString.
     */
    @Override public Integer getChild(int group, int child) { return rows.get(group).choices[child]; }
    @Override public long getChildId(int group, int child) { return child; }
    @Override public boolean hasStableIds() { return false; }
    @Override public boolean isChildSelectable(int group, int child) { return true; }

    /** The index of the stored choice, or of the default while nothing is stored. */
    private int chosen(SettingsCatalog.Row row) {
        // The stored number is offset by firstValue to give a zero-based index. With firstValue 1
        // and a stored 3, the index is 2. The result can fall outside the choices array when the
        // stored value is out of range, so callers check it.
        return settings.number(row.key, row.defaultNumber) - row.firstValue;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
        SettingsCatalog.Row row = rows.get(group);
        if (row.kind == SettingsCatalog.Kind.CHECK || row.kind == SettingsCatalog.Kind.CHOICE) {
            View view = activity.getLayoutInflater().inflate(R.layout.lp_selectpatch, parent, false);
            TextView title = view.findViewById(R.id.txtTitle);
            TextView status = view.findViewById(R.id.txtStatus);
            CheckBox box = view.findViewById(R.id.CheckBox1);
            // The appearance is applied first, because setTextAppearance can set a colour of its
            // own. The explicit setTextColor that follows must come after it to win.
            title.setTextAppearance(BaseActivity.textAppearance(settings));
            title.setText(row.title);
            title.setTextColor(0xffa1c2f3);
            LpTypography.apply(title, 700);
            if (row.kind == SettingsCatalog.Kind.CHECK) {
                status.setVisibility(View.GONE);
                // Nothing stored yet falls back to the row's defaultValue.
                box.setChecked(settings.bool(row.key, row.defaultValue));
            } else {
                box.setVisibility(View.GONE);
                int index = chosen(row);
                // An index outside the choices, from a stored value the catalog no longer covers,
                // leaves the status blank instead of throwing.
                status.setText(index >= 0 && index < row.choices.length ? activity.getString(row.choices[index]) : "");
                status.setTextColor(0xff888888);
            }
            return view;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.lp_icon_context_menu, parent, false);
        TextView text = view.findViewById(R.id.conttext);
        text.setTextAppearance(BaseActivity.textAppearance(settings));
        text.setText(row.title);
        LpTypography.apply(text, 700);
        ImageView icon = view.findViewById(R.id.imgIcon);
        // Section rows act as headers: no icon, white text on a dark grey band. Back rows get the
        // restore icon and every other kind the settings icon.
        if (row.kind == SettingsCatalog.Kind.SECTION) {
            icon.setVisibility(View.GONE);
            text.setTextColor(0xffffffff);
            view.setBackgroundColor(0xff444444);
        } else {
            icon.setImageResource(row.kind == SettingsCatalog.Kind.BACK
                    ? R.drawable.lp_context_restore : R.drawable.lp_outline_settings_white_24);
            text.setTextColor(0xffcccccc);
        }
        return view;
    }

    /** Choosing a child stores firstValue + child under the row's key. */
    @Override
    public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
        SettingsCatalog.Row row = rows.get(group);
        View view = activity.getLayoutInflater().inflate(R.layout.lp_selectpatch, parent, false);
        TextView title = view.findViewById(R.id.txtTitle);
        title.setText(row.choices[child]);
        title.setTextColor(0xffffffff);
        view.findViewById(R.id.txtStatus).setVisibility(View.GONE);
        ((CheckBox) view.findViewById(R.id.CheckBox1)).setChecked(chosen(row) == child);
        view.setOnClickListener(v -> {
            // Worked case: with firstValue 1, tapping the third child (child 2) stores 3, which
            // chosen() turns back into index 2. The value is stored before preferenceChanged is
            // called.
            settings.put(row.key, row.firstValue + child);
            activity.preferenceChanged();
        });
        return view;
    }
}
