/*
 * Starts ExtrasActivity through Robolectric with a package extra, clicks a gag in its menu list
 * and takes the GagArtwork placed first in the resulting dialog's message layout. Drawn text is
 * read back from Robolectric's canvas shadow, so the tests can check animated, clicked and timed
 * states without a screen. The custom gag is driven with synthetic touch events and the dialog's
 * buttons to check clearing and saving its drawing.
 */
package dev.lansalor.app.ui;

import static dev.lansalor.app.ui.TestHost.dialog;
import static dev.lansalor.app.ui.TestHost.install;
import static dev.lansalor.app.ui.TestHost.press;
import static dev.lansalor.app.ui.TestHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dev.lansalor.app.R;
import dev.lansalor.app.extras.Gag;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExtrasActivityTest {
    /** The extras page as openExtras starts it, with a gag opened. */
    private static GagArtwork open(String pkg, Gag gag) {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class,
                new Intent(TestHost.context(), ExtrasActivity.class).putExtra("package", pkg)).setup().get();
        ListView list = extras.findViewById(R.id.menu_list);
        // One menu entry per Gag value, so a gag's ordinal is its list position. The click below
        // passes it as both position and id.
        assertEquals(Gag.values().length, list.getAdapter().getCount());
        list.performItemClick(null, gag.ordinal(), gag.ordinal());
        assertEquals(gag.title, title(dialog()));
        // Relies on the artwork being the first child of the dialog's message layout.
        return (GagArtwork) ((LinearLayout) dialog().findViewById(R.id.message_layout)).getChildAt(0);
    }

    /** The text the artwork draws, as the host's canvas records it. */
    private static String drawn(GagArtwork artwork) {
        // A new canvas on every call, so its text history holds only this draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        artwork.draw(canvas);
        StringBuilder text = new StringBuilder();
        // Pieces are joined with '|', so a contains check is less likely to match across two
        // separate draw calls.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return text.toString();
    }

    private static void touch(GagArtwork artwork, int action, float x, float y) {
        // Down and event times and the meta state are all 0. Only the action and the coordinates
        // matter to these tests.
        artwork.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void gagsOpenAnimatedForTheAppAndATapGivesTheClickedState() {
        // Seeds an app labelled Notes, which the LICENSE gag then draws for the given package.
        install("com.example.notes", "Notes", 0, 0);
        assertTrue(drawn(open("com.example.notes", Gag.LICENSE)).contains("Notes"));
        GagArtwork patience = open(null, Gag.PATIENCE);
        assertTrue(drawn(patience).contains("99% eventually"));
        // Idling the main looper for 4 seconds runs the patience animation to its final text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(drawn(patience).contains("Patience certified"));
        GagArtwork freeze = open(null, Gag.FREEZE);
        assertFalse(drawn(freeze).contains("Defrosted"));
        // A tap switches the freeze gag to its clicked state without reopening it.
        freeze.performClick();
        assertTrue(drawn(freeze).contains("Defrosted"));
    }

    @Test
    public void customDrawingCanBeClearedAndComesBackNextTime() {
        GagArtwork custom = open(null, Gag.CUSTOM);
        touch(custom, MotionEvent.ACTION_DOWN, 50, 50);
        touch(custom, MotionEvent.ACTION_MOVE, 60, 70);
        // One point per down or move event.
        assertEquals(2, custom.points().length());
        // The neutral button clears the drawing. The test keeps drawing on the same view
        // afterwards.
        press(R.id.button_neutral);
        assertEquals(0, custom.points().length());
        touch(custom, MotionEvent.ACTION_DOWN, 40, 40);
        touch(custom, MotionEvent.ACTION_MOVE, 90, 80);
        touch(custom, MotionEvent.ACTION_MOVE, 100, 80);
        // Yes saves the drawing. Reopening the custom gag must give back the same points, compared
        // through their string form.
        press(R.id.button_yes);
        assertEquals(custom.points().toString(), open(null, Gag.CUSTOM).points().toString());
    }
}
