/*
 * Shows the gag titles in a list inside the shell's content area. A tap resolves the target app's
 * icon and label, builds a GagArtwork, hosts it in an LpDialog and drives it with a three-second
 * animator. The fields hold the one open dialog and its animation state, which the animator
 * callbacks, the artwork's click listener and onDestroy all share; each opening resets them. The
 * CUSTOM gag also loads and saves a drawing in its own preferences file.
 */
package dev.lansalor.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import dev.lansalor.app.R;
import dev.lansalor.app.extras.Gag;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The extras page: the gags in a list, each opened in a dialog with its animated illustration for
 * the app named by the "package" extra, or for this app when there is none.
 */
public final class ExtrasActivity extends LpShellActivity {
    /**
     * The dialog opened last, dismissed in onDestroy.
     */
    private LpDialog open;
    private ValueAnimator animation;
    /**
     * The latest animated fraction, 0 to 1, kept so that a click can redraw the current frame.
     */
    private float fraction;
    private boolean finished;
    private boolean clicked;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String[] titles = new String[Gag.values().length];
        // Titles are indexed by ordinal, so a row index maps straight back through Gag.values().
        for (Gag gag : Gag.values()) titles[gag.ordinal()] = gag.title;
        ListView list = new ListView(this);
        list.setId(R.id.menu_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, index, id) -> show(Gag.values()[index]));
        content.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void show(Gag gag) {
        String pkg = getIntent().getStringExtra("package");
        if (pkg == null) pkg = getPackageName();
        PackageManager packages = getPackageManager();
        Drawable icon;
        String label;
        try {
            ApplicationInfo info = packages.getApplicationInfo(pkg, 0);
            icon = packages.getApplicationIcon(info);
            label = String.valueOf(packages.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException missing) {
            icon = packages.getDefaultActivityIcon();
            label = pkg;
        }
        // The custom gag's drawing is kept as its points() between openings.
        SharedPreferences drawings = getSharedPreferences("extras", MODE_PRIVATE);
        JSONArray points = null;
        if (gag == Gag.CUSTOM) try {
            // Stored as a JSON array string; when nothing is saved yet, "[]" parses to an empty
            // array.
            points = new JSONArray(drawings.getString("custom_drawing", "[]"));
        } catch (JSONException unreadable) {
            // An unreadable drawing starts empty.
        }
        GagArtwork artwork = new GagArtwork(this, gag, icon, label, points);
        fraction = 0;
        finished = false;
        clicked = false;
        // A click sets the clicked flag and redraws the current frame at once; later animation
        // frames carry the flag on.
        artwork.setOnClickListener(v -> { clicked = true; artwork.frame(fraction, finished, true); });
        open = new LpDialog(this, gag.title, null);
        ((LinearLayout) open.content().findViewById(R.id.message_layout)).addView(artwork,
                new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(180 * getResources().getDisplayMetrics().density)));
        if (gag == Gag.CUSTOM) {
            artwork.drawing(true);
            // Set directly rather than through LpDialog.button, which would close the dialog.
            Button clear = open.content().findViewById(R.id.button_neutral);
            clear.setText(R.string.clear_drawing);
            clear.setVisibility(View.VISIBLE);
            clear.setOnClickListener(v -> artwork.clearDrawing());
        }
        open.button(R.id.button_yes, "Ok", null);
        // Dismissing the dialog cancels the animator and, for CUSTOM, saves the drawing's current
        // points.
        open.window().setOnDismissListener(d -> {
            animation.cancel();
            if (gag == Gag.CUSTOM) drawings.edit().putString("custom_drawing", artwork.points().toString()).apply();
        });
        open.show();
        animation = ValueAnimator.ofFloat(0f, 1f).setDuration(3000);
        animation.addUpdateListener(a -> { fraction = a.getAnimatedFraction(); artwork.frame(fraction, false, clicked); });
        animation.addListener(new AnimatorListenerAdapter() {
            // The final frame is drawn with finished set, and later clicks redraw that finished
            // state because the field stays true.
            @Override public void onAnimationEnd(Animator a) { finished = true; artwork.frame(1f, true, clicked); }
        });
        animation.start();
    }

    @Override protected void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity's window.
        if (open != null) open.window().dismiss();
        super.onDestroy();
    }
}
