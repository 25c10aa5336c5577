/*
 * Backs an expandable list where each group row shows one installed app and every group expands to
 * the same fixed set of action rows. submit swaps in the app list and refreshes the view.
 * getGroupView binds the label colour, status lines, partition tag and badges. For icon layouts it
 * shows a cached icon or the platform default, while loadIcon renders the real icon on a
 * two-thread pool, stores it in the shared LRU cache and posts it back to the main thread. After
 * close, no new loads start and late results are not applied.
 */
package dev.lansalor.app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dev.lansalor.app.R;
import dev.lansalor.app.data.InstalledApp;
import dev.lansalor.app.settings.AppSettings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Expandable two-line app rows, each with a list of actions. */
public final class AppListAdapter extends BaseExpandableListAdapter implements AutoCloseable {
    /**
     * Labels of the child action rows; a child position indexes this array and ACTION_ICONS in
     * parallel, so both must keep the same length and order.
     */
    public static final int[] ACTIONS = {R.string.lp_app_info,
            R.string.lp_contextlaunchapp, R.string.lp_advanced_menu, R.string.lp_context_tools,
            R.string.lp_uninstallapp, R.string.lp_app_dialog_no_root_app_control};
    private static final int[] ACTION_ICONS = {R.drawable.lp_info_app, R.drawable.lp_run,
            R.drawable.lp_menu, R.drawable.lp_menu, R.drawable.lp_remove, R.drawable.lp_move_to};

    private final Context context;
    private final LayoutInflater inflater;
    private final PackageManager packages;
    private final AppSettings settings;
    /**
     * Two worker threads render icons off the main thread; close shuts them down.
     */
    private final ExecutorService icons = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds up to 128 rendered icons keyed by package name, counted by entries because sizeOf is
     * not overridden.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(128);
    /**
     * Starts empty so the group count is zero before the first submit.
     */
    private List<InstalledApp> apps = Collections.emptyList();
    /**
     * Written by close and read by worker threads, so volatile makes the write visible to them.
     */
    private volatile boolean closed;

    public AppListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        packages = context.getPackageManager();
        settings = new AppSettings(context);
    }

    /**
     * Keeps the given list by reference; ids are positions and hasStableIds is false, so rows are
     * rebound after notifyDataSetChanged.
     */
    public void submit(List<InstalledApp> values) { apps = values; notifyDataSetChanged(); }
    @Override public int getGroupCount() { return apps.size(); }
    @Override public InstalledApp getGroup(int groupPosition) { return apps.get(groupPosition); }
    @Override public long getGroupId(int groupPosition) { return groupPosition; }
    @Override public int getChildrenCount(int groupPosition) { return ACTIONS.length; }
    @Override public Integer getChild(int groupPosition, int childPosition) { return ACTIONS[childPosition]; }
    /**
     * Packs group and child into one id, for example group 3 child 2 gives 32; ids stay distinct
     * only while ACTIONS has at most ten entries.
     */
    @Override public long getChildId(int groupPosition, int childPosition) { return groupPosition * 10L + childPosition; }
    @Override public boolean hasStableIds() { return false; }
    @Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild,
                             View convertView, ViewGroup parent) {
        // Every child row uses one layout, so any recycled convertView fits.
        View view = convertView == null
                ? inflater.inflate(R.layout.lp_child_view, parent, false) : convertView;
        TextView textView = view.findViewById(R.id.textChild);
        // Applied before setTextColor because a text appearance style can carry its own colour,
        // which the white set below then overrides.
        textView.setTextAppearance(BaseActivity.textAppearance(settings));
        LpTypography.apply(textView, 400);
        textView.setText(ACTIONS[childPosition]);
        textView.setTextColor(Color.WHITE);
        ImageView actionIcon = view.findViewById(R.id.child_image);
        actionIcon.setImageResource(ACTION_ICONS[childPosition]);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        boolean withoutIcons = settings.noIcons();
        // The holder records which layout built the row, so a recycled row from the other layout
        // is inflated afresh after the icons setting changes.
        Holder holder = convertView == null ? null : (Holder) convertView.getTag();
        if (holder == null || holder.noIcons != withoutIcons) {
            convertView = inflater.inflate(withoutIcons
                    ? R.layout.lp_pkglistitemview_no_icon : R.layout.lp_pkglistitemview, parent, false);
            LpTypography.applyTree(convertView);
            holder = new Holder(convertView, withoutIcons);
            convertView.setTag(holder);
        }
        InstalledApp app = getGroup(groupPosition);
        // Appearance and typography are reapplied on every bind, so recycled rows pick up a
        // changed text size setting.
        holder.title.setTextAppearance(BaseActivity.textAppearance(settings));
        holder.status.setTextAppearance(android.R.style.TextAppearance_Small);
        LpTypography.apply(holder.title, 400);
        LpTypography.apply(holder.status, 400);
        holder.title.setText(app.label);
        // Takes the first matching state in this order: disabled, system, licence, billing, ads,
        // else the last constant. A disabled system app is grey, and an enabled app with both
        // licence and ads gets the licence colour.
        int titleColour = !app.enabled ? Color.GRAY : app.system ? 0xfffd8617
                : app.license ? 0xff00ff73 : app.billing ? 0xffc5b5ff : app.ads ? 0xff00ffff
                : 0xffff0055;
        holder.title.setTextColor(titleColour);
        holder.status.setTextColor(Color.GRAY);
        // Adds one line per flag in ads, licence, billing order, so ads plus billing gives two
        // lines and an app with no flags gets the not-found text.
        String status = "";
        if (app.ads) status = context.getString(R.string.lp_statads);
        if (app.license) status = append(status, context.getString(R.string.lp_statlvl));
        if (app.billing) status = append(status, context.getString(R.string.lp_statbilling));
        if (status.isEmpty()) status = context.getString(R.string.lp_statnotfound);
        holder.status.setText(status);
        // System wins over external, so a system app on SD still shows SYS.
        holder.partition.setText(app.system ? "SYS" : app.external ? "SD" : "INT");
        holder.partition.setTextColor(app.system ? Color.MAGENTA
                : app.external ? Color.YELLOW : Color.GREEN);
        // The star shows only for system apps, and its tint depends on compiled.
        holder.star.setVisibility(app.system ? View.VISIBLE : View.GONE);
        holder.star.setImageResource(R.drawable.lp_star);
        holder.star.setColorFilter(app.compiled ? 0xffffe200 : 0xff999999, PorterDuff.Mode.MULTIPLY);
        holder.clover.setImageResource(R.drawable.lp_klev_down);
        holder.clover.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
        holder.split.setImageResource(R.drawable.lp_round_scatter_plot_white_36);
        holder.split.setVisibility(app.split ? View.VISIBLE : View.GONE);
        holder.split.setColorFilter(0xff00bcd4, PorterDuff.Mode.MULTIPLY);
        // Reset on every bind so a recycled row keeps no earlier visibility.
        holder.inapp.setVisibility(View.GONE);
        holder.marker.setText(R.string.lp_on_top_apps_marker);
        // Uses days_on_up with a default of 1; INVISIBLE rather than GONE keeps the marker's space
        // in the row.
        boolean freshlyUpdated = app.recentlyUpdated(System.currentTimeMillis(),
                settings.number("days_on_up", 1));
        holder.marker.setVisibility(freshlyUpdated ? View.VISIBLE : View.INVISIBLE);
        if (!withoutIcons) {
            // Tags the view with the package this bind wants, so a load that finishes after the
            // row is recycled for another app sees the mismatch and is dropped.
            holder.icon.setTag(app.packageName);
            Drawable cached = cache.get(app.packageName);
            // On a miss the default icon shows until the background load finishes; a rebind before
            // then can queue a second load for the same package.
            holder.icon.setImageDrawable(cached == null
                    ? packages.getDefaultActivityIcon() : cached);
            if (cached == null) loadIcon(app.packageName, holder.icon);
        }
        return convertView;
    }

    /**
     * Joins status parts with newlines and adds no separator when nothing came before.
     */
    private static String append(String current, String addition) {
        return current.isEmpty() ? addition : current + '\n' + addition;
    }

    private void loadIcon(String packageName, ImageView target) {
        // closed is checked before queueing and again inside the task, because a task may already
        // be queued when close runs.
        if (closed) return;
        icons.execute(() -> {
            if (closed) return;
            Drawable loaded;
            try {
                Drawable source = packages.getApplicationIcon(packageName);
                // Redraws into a 40dp square so cached icons share one size; at density 2.75 that
                // is 110 px.
                int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                source.setBounds(0, 0, size, size);
                source.draw(new Canvas(bitmap));
                loaded = new BitmapDrawable(context.getResources(), bitmap);
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                loaded = packages.getDefaultActivityIcon();
            }
            cache.put(packageName, loaded);
            Drawable result = loaded;
            // The view is updated on the main thread and skipped after close or when the view's
            // tag now names another package.
            handler.post(() -> {
                if (!closed && packageName.equals(target.getTag())) {
                    target.setImageDrawable(result);
                }
            });
        });
    }

    /**
     * shutdownNow drops queued loads and interrupts running ones, and removeCallbacksAndMessages
     * drops results already posted; a post arriving later is ignored through closed.
     */
    @Override public void close() {
        closed = true;
        icons.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    /**
     * Looks up the row's views once per inflation so binding skips findViewById; noIcons records
     * which layout the row came from.
     */
    private static final class Holder {
        final boolean noIcons;
        final TextView title;
        final TextView status;
        final TextView partition;
        final TextView marker;
        final ImageView icon;
        final ImageView star;
        final ImageView clover;
        final ImageView split;
        final ImageView inapp;

        Holder(View root, boolean noIcons) {
            this.noIcons = noIcons;
            title = root.findViewById(R.id.txtTitle);
            status = root.findViewById(R.id.txtStatus);
            partition = root.findViewById(R.id.partition);
            marker = root.findViewById(R.id.move_top);
            icon = root.findViewById(R.id.imgIcon);
            star = root.findViewById(R.id.odexIcon);
            clover = root.findViewById(R.id.modifiedIcon);
            split = root.findViewById(R.id.splitIcon);
            inapp = root.findViewById(R.id.inappIcon);
        }
    }
}
