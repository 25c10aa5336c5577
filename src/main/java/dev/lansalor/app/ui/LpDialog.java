/*
 * Hosts a `Dialog` built from the `lp_alert_dialog` layout. The constructor inflates it, styles
 * its text, shows the title and, if given, the message. `button` reveals one of the layout's
 * buttons and makes it dismiss the dialog before running an optional action. `show` displays the
 * dialog and then sizes its window by screen orientation. The static helpers combine these steps
 * into message, yes/no, single-choice and text-entry dialogs.
 */
package dev.lansalor.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import dev.lansalor.app.R;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Small Dialog host for lp_alert_dialog.xml.
 */
public final class LpDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final View body;

    LpDialog(Activity activity, String title, String message) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // Android requires window features to be requested before content is set, so this call
        // must come before `setContentView`.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout supply the visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout is inflated with no parent, so explicit layout params are set before it
        // becomes the content view.
        body = activity.getLayoutInflater().inflate(R.layout.lp_alert_dialog, null);
        LpTypography.applyTree(body);
        body.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog.setContentView(body);
        body.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
        body.findViewById(R.id.line0).setVisibility(View.VISIBLE);
        ((TextView) body.findViewById(R.id.title_text)).setText(title);
        body.findViewById(R.id.dialog_message_container).getLayoutParams().height = WRAP_CONTENT;
        // A null or empty message leaves the container at whatever visibility the layout defines.
        if (message != null && !message.isEmpty()) {
            body.findViewById(R.id.dialog_message_container).setVisibility(View.VISIBLE);
            ((TextView) body.findViewById(R.id.dialog_message)).setText(message);
        }
    }

    /**
     * The dialog is dismissed before the action runs, so an action can open another dialog. A null
     * action only dismisses. Calling this again with the same id replaces the text and listener.
     */
    void button(int viewId, String text, Runnable action) {
        Button button = body.findViewById(viewId);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (action != null) action.run();
        });
    }

    void show() {
        dialog.show();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Portrait screens get 98% of the screen width and others get 75%; for example, 1080×2400
        // gives a width of 1058.
        dialog.getWindow().setLayout((int) (width * (height > width ? 0.98f : 0.75f)), WRAP_CONTENT);
    }

    Dialog window() {
        return dialog;
    }

    View content() {
        return body;
    }

    /**
     * Shows a single Ok button that only closes the dialog.
     */
    public static void message(Activity activity, String title, String message) {
        LpDialog d = new LpDialog(activity, title, message);
        d.button(R.id.button_yes, "Ok", null);
        d.show();
    }

    /**
     * No only closes the dialog; Yes closes it and then runs `yes`.
     */
    public static void confirm(Activity activity, String title, String message, Runnable yes) {
        LpDialog d = new LpDialog(activity, title, message);
        d.button(R.id.button_no, activity.getString(R.string.lp_no), null);
        d.button(R.id.button_yes, activity.getString(R.string.lp_Yes), yes);
        d.show();
    }

    /**
     * Returns the dialog so the caller can dismiss it. Tapping an item closes the dialog and
     * passes that item's position to `selected`, while Close passes nothing.
     */
    public static Dialog choices(Activity activity, String title, String[] labels,
                               int selectedIndex, IntConsumer selected) {
        LpDialog d = new LpDialog(activity, title, null);
        ListView list = d.body.findViewById(R.id.dialog_listview);
        list.setVisibility(View.VISIBLE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_single_choice, labels));
        list.setItemChecked(selectedIndex, true);
        list.setOnItemClickListener((p, v, index, id) -> {
            d.dialog.dismiss();
            selected.accept(index);
        });
        d.button(R.id.button_no, activity.getString(R.string.close), null);
        d.show();
        return d.dialog;
    }

    /**
     * `accept` receives the field's text as it is when Ok is tapped; Close discards it.
     * `selectAll` makes typing replace the prefilled value.
     */
    public static void edit(Activity activity, String title, String value, boolean numeric,
                            Consumer<String> accept) {
        LpDialog d = new LpDialog(activity, title, null);
        EditText edit = new AppCompatEditText(activity);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.selectAll();
        edit.setTextColor(0xffaaaaaa);
        LpTypography.apply(edit, 400);
        edit.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        // The margin is 10dp in pixels, so a density of 2.75 gives 27.
        int margin = (int) (activity.getResources().getDisplayMetrics().density * 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        ((LinearLayout) d.body.findViewById(R.id.message_layout)).addView(edit, params);
        d.button(R.id.button_no, activity.getString(R.string.close), null);
        d.button(R.id.button_yes, "Ok", () -> accept.accept(edit.getText().toString()));
        d.show();
    }
}
