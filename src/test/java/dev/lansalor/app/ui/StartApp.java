/*
 * Installs three sample apps, starts MainActivity through TestHost.launch, and prints the toolbar
 * title and each list row's title, status and partition text.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.install;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dev.lansalor.app.R;

/**
 * The README's start command, with Robolectric as the host: installs three sample apps, starts
 * MainActivity from its launcher intent and prints what the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The first two apps each request one extra permission and the third requests none, so the
        // printed status column can differ between rows.
        install("com.example.notes", "Notes", 0, 0, "com.android.vending.CHECK_LICENSE");
        install("com.example.weather", "Weather", 0, 0, "com.android.vending.BILLING");
        install("com.example.camera", "Camera", 0, 0);
        MainActivity main = TestHost.launch().get();
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar_top)).getTitle());
        ExpandableListView list = main.findViewById(R.id.explistapps);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            // Each row is built fresh from the adapter with a null convertView, not taken from the
            // shown list.
            View row = rows.getGroupView(i, false, null, list);
            // Status lines are joined with commas so that each app prints on one line.
            System.out.println(((TextView) row.findViewById(R.id.txtTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtStatus)).getText().toString().replace('\n', ',') + " | "
                    + ((TextView) row.findViewById(R.id.partition)).getText());
        }
    }
}
