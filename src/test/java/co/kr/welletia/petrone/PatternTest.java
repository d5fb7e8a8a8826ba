/*
 * Tests the pattern screen over a WiFi link. Drags draw on the grid in fractions of its size, the
 * speed bar is set, and Play makes the grid produce the control values that WifiFlight.control
 * checks. play moves only the main looper's clock, without real time, so the grid's timed steps
 * run at once; waitFor covers the steps that wait on the drone. Each test opens the screen fresh
 * and leaves it through its back button and a disconnect.
 */
package co.kr.welletia.petrone;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.PetronePatternView;

import static co.kr.welletia.petrone.WifiFlight.control;
import static co.kr.welletia.petrone.WifiFlight.drag;
import static co.kr.welletia.petrone.WifiFlight.tap;
import static co.kr.welletia.petrone.WifiFlight.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A pattern drawn on the grid flies the drone along its path. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    private PatternActivity pattern;
    private PetronePatternView grid;

    @Before
    public void open() throws Exception {
        pattern = WifiFlight.open(WifiFlight.link(), R.id.button_main_pattern, PatternActivity.class);
        grid = pattern.findViewById(R.id.petronePatternView);
    }

    @After
    public void leave() {
        tap(pattern.findViewById(R.id.button_solo_back));
        DroneController.getInstance().onDisconnect();
    }

    /** Cell centres as fractions of the square grid. */
    private static float at(int cell) {
        // at(0) ≈ 0.167, at(1) = 0.5 and at(2) ≈ 0.833. Because y grows downward, at(2) used as y
        // is the bottom row.
        return (cell + 0.5f) / 3;
    }

    private void setSpeed(int progress) {
        ((SeekBar) pattern.findViewById(R.id.seekbar_progress)).setProgress(progress);
    }

    private static void play(long ms) {
        // Unlike MainScreen.run, no real time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawnPatternFliesTheDrone() throws Exception {
        tap(pattern.findViewById(R.id.button_solo_takeoff));
        waitFor(() -> DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight);

        // The grid ignores touches until Draw is tapped.
        assertFalse(grid.isEnabled());
        tap(pattern.findViewById(R.id.button_pattern_draw));
        assertTrue(grid.isEnabled());
        // bottom left, up to top left, right to top right
        drag(grid, at(0), at(2), at(0), at(0), at(2), at(0));
        setSpeed(80);
        // With the bar at 80, the label is expected to read 100.
        assertEquals("100", ((TextView) pattern.findViewById(R.id.txt_pattern_progress)).getText().toString());

        tap(pattern.findViewById(R.id.button_pattern_play));
        play(1000);
        // After 1 s the first leg, straight up the left column, is expected as control(0, 0, 0,
        // 100). 2 s later the rightward leg is expected as (0, 0, 100, 0).
        control(0, 0, 0, 100);
        play(2000);
        control(0, 0, 100, 0);
        play(1500);
        // sendControl returning false marks the end of the path, after which the last values sent
        // are all zero.
        waitFor(() -> !grid.sendControl());
        control(0, 0, 0, 0);

        // Cancel clears the drawn path, so the Play that follows has nothing to send.
        tap(pattern.findViewById(R.id.button_pattern_cancel));
        tap(pattern.findViewById(R.id.button_pattern_play));
        assertFalse("cleared", grid.sendControl());
        // Tapping takeoff a second time lands the drone, and the test waits for the ready state.
        tap(pattern.findViewById(R.id.button_solo_takeoff));
        waitFor(() -> DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady);
    }

    /** sendControl: the path's direction at this moment, roll to the right and pitch forward, scaled by the speed. */
    @Test
    public void sendControlFollowsThePath() throws Exception {
        // Nothing has been drawn yet.
        assertFalse(grid.sendControl());
        tap(pattern.findViewById(R.id.button_pattern_draw));
        drag(grid, at(1), at(1));
        tap(pattern.findViewById(R.id.button_pattern_play));
        assertFalse("one cell has no path", grid.sendControl());

        // bottom left to the centre: forward and right at once
        drag(grid, at(0), at(2), at(1), at(1));
        setSpeed(80);
        tap(pattern.findViewById(R.id.button_pattern_play));
        play(500);
        assertTrue(grid.sendControl());
        control(0, 0, 70, 70);
        play(1000);
        // One more sendControl call after the end sends zeros to stop the drone. After that, the
        // grid reports nothing more to send.
        assertTrue("the end of the path stops the drone", grid.sendControl());
        control(0, 0, 0, 0);
        assertFalse(grid.sendControl());
    }
}
