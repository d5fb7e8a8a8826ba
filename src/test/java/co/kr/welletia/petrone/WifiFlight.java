package co.kr.welletia.petrone;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import co.kr.welletia.common.controller.DroneStatus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's way to a linked drone in tests: the main screen's Wi-Fi (FPV) button, then FLIGHT FPV; a screen of
 * the special menu; finger taps and drags; waiting for what the drone stand-in holds.
 */
final class WifiFlight {

    private WifiFlight() {
    }

    /** Main screen with the drone linked over Wi-Fi in flight (FPV) mode and ready on the ground. */
    static MainActivity link() throws Exception {
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_flight);
        // Audio recording is granted here, so screens opened from this link find it already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        waitFor(() -> WifiDrone.drone().getInt("mode") == 0x12 && WifiDrone.drone().getInt("flight") == 1);
        waitFor(() -> DroneStatus.getInstance().isFPVMode() && DroneStatus.getInstance().isFlightMode());
        return main;
    }

    /** Opens a screen of the special menu from the main screen, as the user does. */
    static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        tap(main.findViewById(R.id.button_main_special));
        tap(main.findViewById(button));
        return MainScreen.opened(main, screen);
    }

    static void tap(View v) {
        drag(v, 0.5f, 0.5f);
    }

    /** A finger down at the first point (fractions of the view's size), moving through the others, up at the last. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        // n is the number of points, so at least one x,y pair is needed.
        int n = xy.length / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] * v.getWidth(), xy[1] * v.getHeight(), 0));
        for (int i = 1; i < n; i++)
            for (int step = 1; step <= 10; step++) {
                // Each segment is split into 10 moves. From (0.2, 0.5) to (0.8, 0.5) the moves go
                // to x 0.26, 0.32 and so on up to 0.8. A single point, as tap gives, sends only a
                // down and an up.
                float x = xy[2 * i - 2] + (xy[2 * i] - xy[2 * i - 2]) * step / 10, y = xy[2 * i - 1] + (xy[2 * i + 1] - xy[2 * i - 1]) * step / 10;
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x * v.getWidth(), y * v.getHeight(), 0));
            }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[2 * n - 2] * v.getWidth(), xy[2 * n - 1] * v.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper (without moving its clock) until the check holds; fails after 5 s. */
    static void waitFor(Check check) throws Exception {
        // Real time bounds the wait, which polls every 20 ms; the final check turns a timeout into
        // a failed assertion.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) return;
        }
        assertTrue("still not so after 5 s", check.holds());
    }

    /** Waits until the drone holds these control values. */
    static void control(int yaw, int throttle, int roll, int pitch) throws Exception {
        String want = new JSONArray(new int[]{yaw, throttle, roll, pitch}).toString();
        waitFor(() -> WifiDrone.drone().getJSONArray("control").toString().equals(want));
    }
}
