/*
 * Gives text views one of three bundled Roboto faces, chosen by numeric weight, and resets spacing
 * and scaling to defaults. It works either on one view or on every TextView in a view tree.
 */
package dev.lansalor.app.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import dev.lansalor.app.R;

/** Applies the bundled Roboto fonts to text views according to their weight. */
public final class LpTypography {
    private LpTypography() {}

    public static void apply(TextView view, int fontWeight) {
        // Weights of 700 and above map to bold, 500 to 699 map to medium, and anything lower maps
        // to regular. For example, 600 gives medium.
        int id = fontWeight>=700 ? R.font.lp_roboto_bold : (fontWeight>=500 ? R.font.lp_roboto_medium : R.font.lp_roboto_regular);
        view.setFontVariationSettings(null);
        view.setTypeface(ResourcesCompat.getFont(view.getContext(), id));
        view.getPaint().setFakeBoldText(false);
        view.setLetterSpacing(0f);
        view.setTextScaleX(1f);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0f,1f);
    }

    public static void applyTree(View view) {
        if (view instanceof TextView) {
            Typeface tf=((TextView)view).getTypeface();
            // On API 28 and above the weight comes from getWeight. Below that, only bold versus
            // normal is known, mapped to 700 or 400. A missing typeface counts as 400.
            int weight= tf==null ? 400 : (Build.VERSION.SDK_INT>=28 ? tf.getWeight() : (tf.isBold()?700:400));
            apply((TextView)view,weight);
        }
        if(view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++) applyTree(group.getChildAt(i)); }
    }
}
