/*
 * Records a path over a 3 x 3 grid of dots and replays it as drone stick commands. Touch events
 * fill pattern and used, and a cell joins only when the finger comes near its centre.
 * PlayAnimation sets the start time. After that, onDraw and sendControl both ask pointAt where the
 * elapsed time falls on the path: onDraw to draw a moving marker, sendControl to steer. playStart
 * is the shared switch; it is nonzero while playing and reset by sendControl at the end of the
 * path or by clearPattern.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.kr.welletia.common.controller.DroneController;

/**
 * 3 x 3 grid on which the user draws a path by dragging a finger across the cells, seen from
 * above: up on the screen is forward, right is right. PlayAnimation plays the path back at one
 * cell per second, and while it plays sendControl, called by the activity's timer, sends the
 * drone the stick values for the current direction of the path: roll for left and right, pitch
 * for forward and back, the set speed as the strength, throttle and yaw at 0.
 *
 * Drawing runs on the UI thread, sendControl on the timer's thread; both go through this
 * object's lock.
 */
public class PetronePatternView extends View {

    public interface OnPatternListener {
        /** the first cell of a new pattern was touched */
        void onPatternStart();
        void onPatternCleared();
        /** a cell was added; the list is the whole pattern so far */
        void onPatternCellAdded(List<Cell> pattern);
        /** the finger was lifted; the list is the finished pattern */
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One cell of the grid, row and column 0 to 2 from the top left.
     */
    public static class Cell {
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Correct: the pattern as drawn. Animate: the pattern while it is being played.
     */
    public enum DisplayMode {
        Correct, Animate
    }

    private static final int SIZE = 3;
    /**
     * Milliseconds per cell unit of path. A diagonal step is sqrt(2) units long, so it takes about
     * 1414 ms.
     */
    private static final long CELL_MILLIS = 1000;

    /**
     * Cells in the order drawn. used mirrors the list by row and column, so each cell is added at
     * most once.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] used = new boolean[SIZE][SIZE];

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /** stick strength while playing, 0 to 100 */
    private int speed = 50;

    /**
     * True while the finger is down, so onDraw draws the trailing line to the finger.
     */
    private boolean drawing = false;
    /**
     * Last touch point in view pixels, which is the end of that line.
     */
    private float fingerX, fingerY;
    /** start of the playback (uptime ms), 0 when not playing */
    private long playStart = 0;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PetronePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // dotPaint gets its color per dot in onDraw.
        markerPaint.setColor(0xFFFFFFFF);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public synchronized void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        // postInvalidate works from any thread.
        postInvalidate();
    }

    public synchronized void setSpeed(int speed) {
        // Read by sendControl on the timer's thread, hence the lock. The value is not
        // range-checked here.
        this.speed = speed;
    }

    public synchronized void clearPattern() {
        pattern.clear();
        for (boolean[] row : used) {
            Arrays.fill(row, false);
        }
        drawing = false;
        // Also ends a playback in progress. sendControl then returns false without sending zero
        // sticks.
        playStart = 0;
        displayMode = DisplayMode.Correct;

        if (listener != null) {
            listener.onPatternCleared();
        }
        // invalidate, which Android allows only on the UI thread, where onTouchEvent calls this.
        invalidate();
    }

    /**
     * Plays the pattern from its first cell. A pattern of fewer than two cells has no path and
     * does not play.
     */
    public synchronized void PlayAnimation() {
        if (pattern.size() < 2) {
            return;
        }

        // Ends any drag in progress, so the trailing line is not drawn during playback.
        drawing = false;
        displayMode = DisplayMode.Animate;
        // Uses uptime rather than wall time, so setting the clock does not make the playback jump.
        playStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * While the pattern plays, sends the stick values for the current point of the path and
     * returns true. The call after the end of the path sends zero sticks, ends the playback and
     * also returns true. Otherwise it sends nothing and returns false.
     */
    public synchronized boolean sendControl() {
        if (playStart == 0) {
            return false;
        }

        float[] point = new float[4];
        // A false from pointAt means the path is done. For example, at speed 50 on a step up and
        // to the right, the direction is (0.707, -0.707), which gives 35 and 35 after the int
        // casts truncate.
        if (pointAt(SystemClock.uptimeMillis() - playStart, point)) {
            // screen y grows downward, so up on the screen is a positive (forward) pitch
            DroneController.getInstance().sendControl(0, 0, (int) (point[2] * speed), (int) (-point[3] * speed));
        } else {
            DroneController.getInstance().sendControl(0, 0, 0, 0);
            // Ends the playback after one zero-stick command, so the next call returns false.
            playStart = 0;
            displayMode = DisplayMode.Correct;
        }
        // postInvalidate, because this runs on the timer's thread.
        postInvalidate();
        return true;
    }

    /**
     * Position (column, row in cell units) and unit direction (x, y) of the path elapsed ms
     * after the start of the playback, into point[0..3]. False once the path has been run.
     */
    private boolean pointAt(long elapsed, float[] point) {
        // The elapsed time converted to cell units walked. Each segment's length is subtracted
        // until the current segment is found. For example, on the path (row 0, col 0), (0, 1), (1,
        // 1) at 1500 ms, 1.5 passes the first segment and leaves 0.5 on the second, which gives
        // direction (0, 1) at column 1, row 0.5.
        float distance = (float) elapsed / CELL_MILLIS;

        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            float dx = to.column - from.column;
            float dy = to.row - from.row;
            // Never zero, because used forbids repeats, so consecutive cells always differ.
            float length = (float) Math.sqrt(dx * dx + dy * dy);

            // Strict less-than, so exactly at the end of a segment the next one is taken, and at
            // the end of the path the method returns false.
            if (distance < length) {
                point[2] = dx / length;
                point[3] = dy / length;
                point[0] = from.column + point[2] * distance;
                point[1] = from.row + point[3] * distance;
                return true;
            }
            distance -= length;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch wipes the old pattern and any playback before drawing starts.
                clearPattern();
                drawing = true;
                // fall through: the touched cell is the first one
            case MotionEvent.ACTION_MOVE:
                fingerX = event.getX();
                fingerY = event.getY();
                // Only the event's current position is checked, not the historical points batched
                // with it.
                addCellAt(fingerX, fingerY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Locked so that clearPattern from another thread cannot change the list while it
                // is copied for the listener.
                synchronized (this) {
                    drawing = false;
                    // A touch that hit no cell reports nothing.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Adds the cell under the finger if the finger is near its centre and the cell is not in the
     * pattern yet.
     */
    private synchronized void addCellAt(float x, float y) {
        float cell = cellSize();
        // The cast truncates toward zero, so a point half a cell left of or above the grid still
        // gives 0. The distance check below then rejects it.
        int column = (int) ((x - left()) / cell);
        int row = (int) ((y - top()) / cell);
        if (column < 0 || column >= SIZE || row < 0 || row >= SIZE || used[row][column]) {
            return;
        }

        float cx = left() + (column + 0.5f) * cell;
        float cy = top() + (row + 0.5f) * cell;
        // A touch counts only within 35% of a cell's width from the centre, for example 35 px for
        // 100 px cells. The corners of a cell are outside that circle.
        if (Math.hypot(x - cx, y - cy) > cell * 0.35f) {
            return;
        }

        used[row][column] = true;
        pattern.add(new Cell(row, column));

        if (listener != null) {
            // onPatternStart fires only for the first cell.
            if (pattern.size() == 1) {
                listener.onPatternStart();
            }
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    /** the grid is the largest square centred in the view */
    private float cellSize() {
        // For example, a 300 x 500 view gives cells of 100, left 0 and top 100.
        return Math.min(getWidth(), getHeight()) / (float) SIZE;
    }

    private float left() {
        return (getWidth() - cellSize() * SIZE) / 2;
    }

    private float top() {
        return (getHeight() - cellSize() * SIZE) / 2;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float cell = cellSize();
        // The path and the used dots share one color: one while drawing or stopped, another while
        // playing.
        int color = displayMode == DisplayMode.Animate ? 0xFFFFA726 : 0xFF66BB6A;

        // path
        linePaint.setColor(color);
        linePaint.setStrokeWidth(cell / 12);
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centreX(pattern.get(i - 1)), centreY(pattern.get(i - 1)),
                    centreX(pattern.get(i)), centreY(pattern.get(i)), linePaint);
        }
        // The trailing line from the last cell to the finger while dragging.
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centreX(last), centreY(last), fingerX, fingerY, linePaint);
        }

        // dots, lit when in the pattern, dimmer while drawing is switched off
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dotPaint.setColor(used[row][column] ? color : (isEnabled() ? 0xFFFFFFFF : 0x88FFFFFF));
                canvas.drawCircle(left() + (column + 0.5f) * cell, top() + (row + 0.5f) * cell,
                        cell * (used[row][column] ? 0.16f : 0.1f), dotPaint);
            }
        }

        // where the drone is on the path while it plays
        if (playStart != 0) {
            float[] point = new float[4];
            // Keeps requesting frames while the path runs. Once pointAt returns false, the
            // requests stop, even before sendControl resets playStart.
            if (pointAt(SystemClock.uptimeMillis() - playStart, point)) {
                // Adding 0.5 turns cell units into the cell's centre, as centreX and centreY do.
                canvas.drawCircle(left() + (point[0] + 0.5f) * cell, top() + (point[1] + 0.5f) * cell, cell * 0.12f, markerPaint);
                postInvalidateOnAnimation();
            }
        }
    }

    private float centreX(Cell c) {
        return left() + (c.column + 0.5f) * cellSize();
    }

    private float centreY(Cell c) {
        return top() + (c.row + 0.5f) * cellSize();
    }
}
