/*
 * Draws pointer events that come from elsewhere as strokes on a full-screen overlay window that
 * takes no focus or touches. DoodleWindow adds a DoodleView to the WindowManager, forwards events,
 * paint settings, undo and clear to it, and removes it in destroyView. Each DOWN starts a stroke
 * that copies the current color and width, so a later settings change only affects strokes started
 * after it. In doodle mode, each MOVE and UP extends the path point by point; in graph mode, each
 * event rebuilds the path as a shape from the DOWN point to the latest point.
 */
package com.evmenex.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay over the whole screen on which remote marks are drawn: free doodle paths or
 * shapes (rectangle, oval, arrow, line), with undo and clear.
 */
public class DoodleWindow {
    /** One pointer event of the remote pen, in screen pixels. */
    public static class DrawEvent {
        public static final int DOWN = 0, MOVE = 1, UP = 2;
        public int action;
        public float x, y;

        public DrawEvent(int action, float x, float y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }

    public DoodleView mDoodleView;
    private final WindowManager wm;

    public DoodleWindow(Context ctx) {
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        mDoodleView = new DoodleView(ctx);
        // The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O,
        // TYPE_PHONE before it. NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through to the apps
        // underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // If addView throws, for example without permission to draw overlays, the error is
        // swallowed and the view stays detached, so drawing has no visible effect.
        try {
            wm.addView(mDoodleView, lp);
        } catch (Exception ignored) {
        }
    }

    public void draw(DrawEvent ev) {
        mDoodleView.onDrawEvent(ev);
    }

    /**
     * Takes effect from the next DOWN, since each stroke copies color and width when it starts.
     */
    public void setDrawColor(int color) {
        mDoodleView.mPaintColor = color;
    }

    public void setDrawWidth(int width) {
        mDoodleView.mPaintWidth = width;
    }

    public void revertPath() {
        mDoodleView.revert();
    }

    public void clearPath() {
        mDoodleView.clear();
    }

    public void destroyView() {
        try {
            wm.removeView(mDoodleView);
        } catch (Exception ignored) {
        }
    }

    public static class DoodleView extends View {
        public enum MODE {DOODLE_MODE, GRAPH_MODE}

        public enum GRAPH_TYPE {RECT, OVAL, ARROW, LINE, DIRECT_LINE}

        public int mPaintColor = Color.RED;
        public int mPaintWidth = 3;
        public MODE mMode = MODE.DOODLE_MODE;
        public GRAPH_TYPE mCurrentGraphType = GRAPH_TYPE.LINE;

        private static class Stroke {
            Path path = new Path();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * Strokes in drawing order, including the one in progress; revert removes the last one.
         */
        private final List<Stroke> strokes = new ArrayList<Stroke>();
        /**
         * The stroke that MOVE and UP extend; it is null between strokes, so MOVE or UP without a
         * DOWN first are ignored.
         */
        private Stroke current;
        /**
         * The DOWN point, which is the fixed corner or start point of every graph shape.
         */
        private float x0, y0;

        public DoodleView(Context ctx) {
            super(ctx);
        }

        public void setMode(MODE mode) {
            mMode = mode;
        }

        public void setGraphType(GRAPH_TYPE type) {
            mCurrentGraphType = type;
        }

        void onDrawEvent(DrawEvent ev) {
            if (ev.action == DrawEvent.DOWN) {
                current = new Stroke();
                // Forces full alpha, so a color given without alpha, such as 0x00FF0000, is drawn
                // as opaque 0xFFFF0000.
                current.paint.setColor(0xff000000 | mPaintColor);
                current.paint.setStrokeWidth(mPaintWidth);
                current.paint.setStyle(Paint.Style.STROKE);
                current.path.moveTo(ev.x, ev.y);
                x0 = ev.x;
                y0 = ev.y;
                strokes.add(current);
            } else if (current != null) {
                if (mMode == MODE.DOODLE_MODE) {
                    current.path.lineTo(ev.x, ev.y);
                } else {
                    // The shape is rebuilt on each event, so only the last MOVE or UP point
                    // decides its final form.
                    shape(current.path, ev.x, ev.y);
                }
                // UP ends the stroke, which stays in strokes.
                if (ev.action == DrawEvent.UP) current = null;
            }
            // postInvalidate rather than invalidate, so events may arrive on any thread.
            postInvalidate();
        }

        private void shape(Path p, float x, float y) {
            p.reset();
            switch (mCurrentGraphType) {
                case RECT:
                    // min and max order the corners, so dragging up or to the left still gives a
                    // proper rectangle.
                    p.addRect(new RectF(Math.min(x0, x), Math.min(y0, y), Math.max(x0, x), Math.max(y0, y)), Path.Direction.CW);
                    break;
                case OVAL:
                    p.addOval(new RectF(Math.min(x0, x), Math.min(y0, y), Math.max(x0, x), Math.max(y0, y)), Path.Direction.CW);
                    break;
                case ARROW:
                    p.moveTo(x0, y0);
                    p.lineTo(x, y);
                    // The head length grows with the width: width 3 gives 8 + 12 = 20 px. Each
                    // wing runs back from the tip at the line's angle plus or minus 30 degrees
                    // (PI/6).
                    double a = Math.atan2(y - y0, x - x0), len = 8 + 4 * mPaintWidth;
                    p.moveTo(x, y);
                    p.lineTo((float) (x - len * Math.cos(a - Math.PI / 6)), (float) (y - len * Math.sin(a - Math.PI / 6)));
                    p.moveTo(x, y);
                    p.lineTo((float) (x - len * Math.cos(a + Math.PI / 6)), (float) (y - len * Math.sin(a + Math.PI / 6)));
                    break;
                case DIRECT_LINE:
                    // horizontal or vertical, whichever is closer
                    p.moveTo(x0, y0);
                    // From (0,0) to (10,4), 10 >= 4, so the line goes to (10,0); a tie is drawn
                    // horizontal.
                    if (Math.abs(x - x0) >= Math.abs(y - y0)) p.lineTo(x, y0);
                    else p.lineTo(x0, y);
                    break;
                // LINE: a straight segment from the DOWN point to the current point.
                default:
                    p.moveTo(x0, y0);
                    p.lineTo(x, y);
            }
        }

        void revert() {
            // A stroke in progress is always the last one, so it is the one removed; MOVE events
            // after that are ignored until the next DOWN.
            if (!strokes.isEmpty()) strokes.remove(strokes.size() - 1);
            current = null;
            postInvalidate();
        }

        void clear() {
            strokes.clear();
            current = null;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Redraws every kept stroke on each pass; the list only shrinks through revert or
            // clear.
            for (Stroke s : strokes) canvas.drawPath(s.path, s.paint);
        }
    }
}
