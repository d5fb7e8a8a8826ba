package co.kr.welletia.petrone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import co.kr.welletia.common.controller.DroneStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's way to a linked drone in tests: the main screen's Wi-Fi (FPV) button, then FLIGHT FPV; a screen of
 * the special menu; finger taps and drags; and what the drone stand-in holds (GET /debug/state).
 */
final class WifiFlight {

    private WifiFlight() {
    }

    /** Main screen with the drone linked over Wi-Fi in flight (FPV) mode and ready on the ground. */
    static MainActivity link() throws Exception {
        Host.setUp();
        StandIns.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_main_fpv));
        waitFor(() -> main.findViewById(R.id.button_pairing_fpv_flight) != null);
        tap(main.findViewById(R.id.button_pairing_fpv_flight));
        waitFor(() -> drone().getInt("mode") == 0x12 && drone().getInt("flight") == 1);
        waitFor(() -> DroneStatus.getInstance().isFPVMode() && DroneStatus.getInstance().isFlightMode());
        return main;
    }

    /** Opens a screen of the special menu from the main screen, as the user does. */
    static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        tap(main.findViewById(R.id.button_main_special));
        tap(main.findViewById(button));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void tap(View v) {
        drag(v, 0.5f, 0.5f);
    }

    /** A finger down at the first point (fractions of the view's size), moving through the others, up at the last. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] * v.getWidth(), xy[1] * v.getHeight(), 0));
        for (int i = 1; i < n; i++)
            for (int step = 1; step <= 10; step++) {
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
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) return;
        }
        assertTrue("still not so after 5 s", check.holds());
    }

    /** The drone stand-in's state: mode, flight, drive, control [yaw, throttle, roll, pitch] as last sent. */
    static JSONObject drone() throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("petrone.drone") + "/debug/state").openStream()) {
            return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
    }

    /** Waits until the drone holds these control values. */
    static void control(int yaw, int throttle, int roll, int pitch) throws Exception {
        String want = new JSONArray(new int[]{yaw, throttle, roll, pitch}).toString();
        waitFor(() -> drone().getJSONArray("control").toString().equals(want));
    }
}
