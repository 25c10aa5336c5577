/*
 * Base for activities that forces night mode and the stored language into the context before
 * creation, then applies orientation, optional keep-awake and black system bars. onResume compares
 * the language captured in onCreate with the stored one and recreates the activity when they
 * differ; otherwise it reapplies orientation. Subclasses with a drawer layout call applyInsets to
 * pad their content for the system bars on API 30 and up. textAppearance maps the text-size
 * setting to a platform style for the list adapter and others.
 */
package dev.lansalor.app.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;

import dev.lansalor.app.R;
import dev.lansalor.app.settings.AppSettings;

import java.util.Locale;

/** Applies LP preferences and centralises edge-to-edge insets for drawer pages. */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Language captured at creation; onResume compares the stored setting against it to detect a
     * change made elsewhere.
     */
    private String appliedLanguage;
    protected boolean recreatingForLanguage;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Works on a copy so the base context's configuration is left untouched.
        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        // Clears the night bits and then sets night yes, so dark resources are used whatever the
        // system theme.
        configuration.uiMode = configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK
                | Configuration.UI_MODE_NIGHT_YES;
        String language = new AppSettings(baseContext).text("language", "system");
        // The value system keeps the device locale; any other value is read as a language tag such
        // as fr or pt-BR.
        if (!language.equals("system")) configuration.setLocale(Locale.forLanguageTag(language));
        super.attachBaseContext(baseContext.createConfigurationContext(configuration));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appliedLanguage = new AppSettings(this).text("language", "system");
        applyOrientation();
        // The qa_keep_awake intent extra keeps the screen on while this window is shown.
        if (getIntent().getBooleanExtra("qa_keep_awake", false)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Turning off contrast enforcement, available from API 29, stops the system drawing a
        // scrim over the black navigation bar.
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The locale is applied only in attachBaseContext, so a changed language needs recreate().
        // Subclasses can read recreatingForLanguage to skip work during that pass.
        recreatingForLanguage = !appliedLanguage.equals(new AppSettings(this).text("language", "system"));
        if (recreatingForLanguage) recreate();
        else applyOrientation();
    }

    protected void applyOrientation() {
        // 1 means landscape and 2 portrait; the default 3 and any other value follow the sensor.
        int setting = new AppSettings(this).number("orientstion", 3);
        int requested = setting == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : setting == 2
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        // The orientation is set only when it differs from the current request.
        if (getRequestedOrientation() != requested) setRequestedOrientation(requested);
    }

    /**
     * Draws behind the system bars on API 30+ and pads the drawer content and navigation
     * view by the current bar, cutout and keyboard insets.
     */
    @SuppressWarnings("deprecation")
    protected void applyInsets() {
        // Expects the layout to hold drawer_layout, whose first child is the content, and
        // nav_view.
        View drawer = findViewById(R.id.drawer_layout);
        drawer.setFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            View content = ((ViewGroup) drawer).getChildAt(0);
            View navigation = findViewById(R.id.nav_view);
            navigation.setFitsSystemWindows(false);

            // Compares before padding, so an unchanged inset skips setPadding on each layout pass.
            Runnable applyCurrentInsets = () -> {
                WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
                if (insets == null) return;
                // Includes the keyboard, so while it is open the bottom padding grows to its
                // height.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                if (content.getPaddingTop() != bars.top || content.getPaddingBottom() != bars.bottom || content.getPaddingLeft() != bars.left || content.getPaddingRight() != bars.right) {
                    content.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                }
                // Only top and bottom are compared here, so a change in left or right alone does
                // not repad the navigation view.
                if (navigation.getPaddingTop() != bars.top || navigation.getPaddingBottom() != bars.bottom) {
                    navigation.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                }
                WindowInsetsController controller = getWindow().getInsetsController();
                // Clears both light-appearance flags so bar icons stay light on the black bars.
                if (controller != null) controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            };
            drawer.setOnApplyWindowInsetsListener((view, insets) -> {
                applyCurrentInsets.run();
                // Returning CONSUMED keeps child views from applying the same insets again on top
                // of this padding.
                return WindowInsets.CONSUMED;
            });
            // Also runs after every layout pass and once after a post, so padding is refreshed
            // even when no new insets dispatch arrives.
            drawer.getViewTreeObserver().addOnGlobalLayoutListener(applyCurrentInsets::run);
            drawer.post(applyCurrentInsets);
            drawer.requestApplyInsets();
        } else {
            // Below API 30 the framework's fitsSystemWindows handling pads the drawer instead.
            drawer.setFitsSystemWindows(true);
        }
    }

    public static int textAppearance(AppSettings settings) {
        // 0 maps to small and 1 to medium; any other value maps to large.
        return settings.textSize() == 0
                ? android.R.style.TextAppearance_Small
                : settings.textSize() == 1
                ? android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Large;
    }
}
