package dev.lansalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.lansalor.app.ui.MainActivity;

/**
 * The README's start command: Robolectric is the host. Installs three sample apps, starts
 * MainActivity from its launcher intent and prints what the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.notes", "Notes", "com.android.vending.CHECK_LICENSE");
        install(context, "com.example.weather", "Weather", "com.android.vending.BILLING");
        install(context, "com.example.camera", "Camera");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ExpandableListView list = main.findViewById(R.id.explistapps);
        for (int i = 0; i < 500 && list.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar_top)).getTitle());
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            android.view.View row = rows.getGroupView(i, false, null, list);
            System.out.println(((TextView) row.findViewById(R.id.txtTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtStatus)).getText().toString().replace('\n', ',') + " | "
                    + ((TextView) row.findViewById(R.id.partition)).getText());
        }
    }

    private static void install(Context context, String name, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
