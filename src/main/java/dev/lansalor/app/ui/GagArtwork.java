/*
 * Draws a themed illustration for a `Gag` on a fixed 320×180 logical canvas that is scaled to
 * whatever size the view gets. The caller drives animation through `frame`, which stores a
 * progress fraction and the finished and click flags and then requests a redraw. `onDraw` picks a
 * scene by gag and reads that stored state. When `drawing` is on, touches are recorded as
 * normalized points in `strokes`, and the `CUSTOM` scene renders them as a path. `points`
 * serializes those strokes to JSON in the same row format the constructor restores from.
 */
package dev.lansalor.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import dev.lansalor.app.extras.Gag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class GagArtwork extends View {
    private final Gag gag;
    private final Drawable icon;
    private final String label;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry is {x, y, start}: x and y are fractions of the view's width and height, and start
     * is 1 for a point that begins a new stroke or 0 for one that continues it. The list holds at
     * most 2000 points, whether they come from a restore or from touches.
     */
    private final List<float[]> strokes = new ArrayList<>();
    /**
     * Animation progress; `onDraw` clamps it to 0..1 before any scene uses it.
     */
    private float fraction;
    private boolean finished;
    private boolean click;
    private boolean drawing;

    GagArtwork(Context context, Gag gag, Drawable icon, String label, JSONArray saved) {
        super(context);
        this.gag = gag;
        this.icon = icon;
        this.label = label;
        setMinimumHeight(dp(180));
        setFocusable(true);
        // Only the first 2000 indices are read, and rows that are not 3-element arrays are
        // skipped, so skipped rows still count against that limit.
        if (saved != null)
            for (int i = 0; i < Math.min(saved.length(), 2000); i++) {
                JSONArray v = saved.optJSONArray(i);
                if (v != null && v.length() == 3)
                    strokes.add(new float[]{(float) v.optDouble(0), (float) v.optDouble(1), (float) v.optDouble(2)});
            }
        setContentDescription(gag.title + " illustration");
    }

    /**
     * Called by the animation driver on each step; `invalidate` schedules `onDraw`, which reads
     * these three fields.
     */
    void frame(float fraction, boolean finished, boolean click) {
        this.fraction = fraction;
        this.finished = finished;
        this.click = click;
        invalidate();
    }

    /**
     * Switches whether `onTouchEvent` records strokes and updates the accessibility description to
     * match.
     */
    void drawing(boolean value) {
        drawing = value;
        setContentDescription(value ? "Draw your fabric patch here" : gag.title + " illustration");
    }

    void clearDrawing() {
        strokes.clear();
        invalidate();
    }

    /**
     * Writes every stroke as a 3-number row, which is the format the constructor accepts.
     * `put(double)` declares `JSONException` for non-finite numbers, so it is rethrown unchecked.
     */
    JSONArray points() {
        JSONArray out = new JSONArray();
        try {
            for (float[] v : strokes) {
                JSONArray row = new JSONArray();
                for (float item : v)
                    row.put(item);
                out.put(row);
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // Maps the 320×180 design space onto the view, so a 640×360 view scales by 2 on each axis;
        // other aspect ratios stretch unevenly.
        c.scale(getWidth() / 320f, getHeight() / 180f);
        float t = Math.max(0f, Math.min(1f, fraction));
        // Each scene reuses the single shared `paint`, so every branch sets the color and style it
        // needs before drawing.
        switch (gag) {
            case ROOT -> carrot(c);
            case RAM -> sheep(c);
            case BOSS -> duck(c, 160, 85, 1.2f);
            case TOOLBOX -> {
                paint.setColor(0xff6c8290);
                c.drawRoundRect(new RectF(25, 65, 295, 160), 10, 10, paint);
                paint.setColor(0xffa9b8c1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8);
                c.drawRoundRect(new RectF(110, 42, 210, 78), 8, 8, paint);
                paint.setStyle(Paint.Style.FILL);
                text(c, "🔨   🥄", 123, 126, 38, Color.WHITE);
                duck(c, 245, 112, .55f);
            }
            case CLONE -> {
                app(c, 80, 85, 54);
                app(c, 240, 85, 54);
                // The caption flips once progress passes the halfway point.
                text(c, t < .5f ? "I was here first!" : "Exactly what I would say!", 160, 153, 15, 0xfffeeb9c);
            }
            case FREEZE -> {
                app(c, 160, 82, 65);
                // The frost overlay and snowflake show only until a click has been registered.
                if (!click) {
                    // Translucent frost overlay keeps the app visible underneath.
                    paint.setColor(0x997dd9fa);
                    c.drawRoundRect(new RectF(112, 32, 208, 130), 12, 12, paint);
                    text(c, "❄", 160, 107, 65, Color.WHITE);
                }
                text(c, click ? "Defrosted" : "−273° silly", 160, 162, 17, 0xffa1c2f3);
            }
            case BACKUP -> {
                // The icon slides left as progress grows, from x=250 at t=0 to x=70 at t=1.
                app(c, 250 - 180 * t, 85, 65);
                text(c, "←  ←  ←", 160, 160, 25, 0xfffeeb9c);
            }
            case GRAVITY -> {
                // Before a click the icon rises from y=112 to y=20 as t goes from 0 to 1; after a
                // click it stays at 112.
                app(c, 160, !click ? 112 - 92 * t : 112, 58);
                text(c, click ? "Gravity restored" : "↑", 160, 165, 28, 0xfffeeb9c);
            }
            case LICENSE -> {
                paint.setColor(0xfff7e4a4);
                c.drawRoundRect(new RectF(25, 23, 295, 156), 9, 9, paint);
                text(c, "DRIVING LICENCE", 160, 48, 17, 0xff242424);
                app(c, 70, 94, 51);
                text(c, shortLabel(), 193, 85, 14, 0xff242424);
                text(c, "Class: APP", 193, 108, 14, 0xff242424);
                text(c, "Expiry: never-ish", 193, 132, 13, 0xff242424);
            }
            case NOTES -> {
                paint.setColor(0xffffef83);
                // This rotation stays in effect for the rest of this scene and is undone by the
                // `restore` that matches the `save` at the top.
                c.rotate(-4, 160, 90);
                c.drawRect(76, 23, 244, 158, paint);
                text(c, "Patched.", 160, 103, 29, 0xff252525);
            }
            case CUSTOM -> {
                paint.setColor(0xff386382);
                c.drawRoundRect(new RectF(35, 15, 285, 163), 20, 20, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xfff8db96);
                paint.setStrokeWidth(2);
                // Dashes start at x=50, 63, … 271, giving 18 stitch marks along each of the top
                // and bottom edges.
                for (int i = 50; i < 280; i += 13) {
                    c.drawLine(i, 25, i + 6, 25, paint);
                    c.drawLine(i, 153, i + 6, 153, paint);
                }
                // Normalized points are scaled back to 320×180; a start flag of 1 opens a new
                // subpath with `moveTo`, so separate finger strokes are not joined.
                Path stroke = new Path();
                for (float[] s : strokes)
                    if (s[2] == 1f) stroke.moveTo(s[0] * 320, s[1] * 180);
                    else stroke.lineTo(s[0] * 320, s[1] * 180);
                paint.setColor(0xffffe99c);
                paint.setStrokeWidth(4);
                paint.setStrokeCap(Paint.Cap.ROUND);
                c.drawPath(stroke, paint);
                // Style goes back to `FILL` before any text is drawn, because `text` does not set
                // the style itself.
                paint.setStyle(Paint.Style.FILL);
                if (strokes.isEmpty()) text(c, drawing ? "Draw here" : "Your custom fabric patch", 160, 97, 17, 0xffffffff);
                if (finished) app(c, 266, 141, 36);
            }
            // `(int)(t*22)` steps 22 times over the animation, and its parity alternates the
            // pattern. For example, t=0.12 gives 2 (even, first pattern) and t=0.14 gives 3 (odd,
            // second pattern).
            case LUCKY -> text(c, finished ? "☘   ☘   ☘" : ((int) (t * 22) % 2 == 0 ? "☘   ★   ☘" : "★   ☘   ★"), 160, 111, 46, 0xff63dd72);
            case DEEP -> {
                paint.setColor(0xff425537);
                c.drawRect(30, 30, 290, 65, paint);
                paint.setColor(0xff79513e);
                c.drawRect(30, 65, 290, 108, paint);
                paint.setColor(0xffb95028);
                c.drawRect(30, 108, 290, 150, paint);
                // The arrow sinks through the three layers, from y=52 at t=0 to y=147 at t=1.
                text(c, "↓", 160, 52 + 95 * t, 34, Color.WHITE);
            }
            case ADS -> text(c, finished ? "Roads → Ro" : "Roads", 160, 105, 32, 0xfffeeb9c);
            case SUSPICIOUS -> text(c, "2 × 2 = 4", 160, 105, 36, 0xfffeeb9c);
            case EXPERT -> text(c, "✓", 160, 118, 78, 0xff6bcf75);
            case OPTIMISE -> text(c, finished ? "💭  −1" : "💭", 160, 110, 55, 0xfffeeb9c);
            case TURBO -> {
                // The icon moves across from x=45 at t=0 to x=275 at t=1.
                app(c, 45 + 230 * t, 85, 52);
                text(c, "»  »  »", 160, 162, 30, 0xfffeeb9c);
            }
            case ADVANCED -> text(c, "☘  ≈  ?", 160, 107, 44, 0xfffeeb9c);
            default -> {
                app(c, 160, 85, 70);
                text(c, finished ? "Patience certified" : "99% eventually", 160, 162, 17, 0xfffeeb9c);
            }
        }
        c.restore();
    }

    /**
     * Labels longer than 19 characters are cut to 18 plus an ellipsis, so a 25-character label
     * becomes 19 characters.
     */
    private String shortLabel() {
        return label.length() > 19 ? label.substring(0, 18) + "…" : label;
    }

    /**
     * A null icon draws nothing. Bounds form a square centered on (x, y) using integer half-size,
     * so size 65 gives 32 on each side and an icon 64 units wide.
     */
    private void app(Canvas c, float x, float y, int size) {
        if (icon == null) return;
        icon.setBounds((int) x - size / 2, (int) y - size / 2, (int) x + size / 2, (int) y + size / 2);
        icon.draw(c);
    }

    /**
     * Color, alignment, size and typeface are reset on every call because `paint` is shared with
     * the shape helpers.
     */
    private void text(Canvas c, String value, float x, float y, int size, int color) {
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        c.drawText(value, x, y, paint);
    }

    /**
     * `drawLine` uses the stroke width whatever the paint style is, so the leaves draw as 10-unit
     * lines while the style stays `FILL`.
     */
    private void carrot(Canvas c) {
        paint.setColor(0xff6dad42);
        paint.setStrokeWidth(10);
        c.drawLine(157, 48, 129, 20, paint);
        c.drawLine(160, 47, 165, 12, paint);
        c.drawLine(165, 48, 190, 25, paint);
        Path p = new Path();
        p.moveTo(123, 48);
        p.quadTo(160, 28, 197, 48);
        p.lineTo(154, 155);
        p.close();
        paint.setColor(0xffff943c);
        c.drawPath(p, paint);
        paint.setColor(0xffbf642d);
        paint.setStrokeWidth(3);
        c.drawLine(132, 72, 156, 78, paint);
        c.drawLine(167, 94, 178, 92, paint);
    }

    private void sheep(Canvas c) {
        paint.setColor(0xffb4b8bf);
        paint.setStrokeWidth(8);
        c.drawLine(127, 115, 127, 150, paint);
        c.drawLine(188, 115, 188, 150, paint);
        paint.setColor(0xffeeeeee);
        // Seven circles evenly spaced on an ellipse with radii 42×22 around (153, 84) overlap to
        // form the fleece.
        for (int i = 0; i < 7; i++) {
            double a = Math.PI * 2 * i / 7;
            c.drawCircle(153 + (float) Math.cos(a) * 42, 84 + (float) Math.sin(a) * 22, 29, paint);
        }
        paint.setColor(0xff565b65);
        c.drawOval(new RectF(190, 64, 231, 115), paint);
        paint.setColor(Color.WHITE);
        c.drawCircle(217, 78, 4, paint);
        text(c, "Baa.", 160, 176, 18, 0xfffeeb9c);
    }

    /**
     * Its own `save`, `translate` and `scale` let the shape use coordinates relative to the body
     * center; the `restore` returns the caller's transform unchanged.
     */
    private void duck(Canvas c, float x, float y, float scale) {
        c.save();
        c.translate(x, y);
        c.scale(scale, scale);
        paint.setColor(0xffffda4b);
        c.drawOval(new RectF(-44, -8, 38, 43), paint);
        c.drawCircle(19, -20, 27, paint);
        paint.setColor(0xffff953c);
        c.drawOval(new RectF(35, -20, 64, -7), paint);
        paint.setColor(0xff1d1d1d);
        c.drawCircle(25, -26, 4, paint);
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawing) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Stops a scrolling parent from taking over move events while the user is drawing.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (strokes.size() < 2000) {
                // Dividing by at least 1 avoids dividing by zero before layout. The clamps keep
                // points inside the stitched border: 0.11–0.89 of 320 is 35.2–284.8, and 0.10–0.85
                // of 180 is 18–153.
                float x = Math.max(.11f, Math.min(.89f, event.getX() / Math.max(1, getWidth())));
                float y = Math.max(.10f, Math.min(.85f, event.getY() / Math.max(1, getHeight())));
                strokes.add(new float[]{x, y, event.getActionMasked() == MotionEvent.ACTION_DOWN ? 1f : 0f});
            }
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // Reporting the tap through `performClick` on `ACTION_UP` keeps click handling and
            // accessibility events working while touches are consumed.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        // Every other action is consumed in drawing mode so the gesture stays with this view.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
