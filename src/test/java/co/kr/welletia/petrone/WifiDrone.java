package co.kr.welletia.petrone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.SettingController;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test side of a drone linked over Wi-Fi: opens the main screen and links the drone stand-in with the FPV
 * button as a user would, taps views, lets time pass, and reads the drone stand-in's state.
 * {@code seek} touches the screen where the view shows, so what is drawn above it takes the touch as on a phone.
 */
final class WifiDrone {

    private WifiDrone() {
    }

    /**
     * A fresh link: settings as login loads them, any earlier link dropped, the main screen opened with the
     * storage permission given, WI-FI (FPV) tapped, and the mode button (an id of the chooser, or 0 for none)
     * tapped once the chooser shows.
     */
    static MainActivity link(int modeButton) throws Exception {
        Host.setUp();
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingController.getInstance().LoadPreference(app, app.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE));
        // Drops any link an earlier test left and waits until it is gone, so the connected check
        // below passes only for the new link.
        DroneController.getInstance().onDisconnect();
        until(() -> !DroneController.getInstance().isConnected());
        // Storage and network permissions are granted before the activity is built, so they are
        // already held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_main_fpv));
        // Waiting for both the connection and the chooser keeps the mode tap from landing on a
        // view that is not shown yet.
        until(() -> DroneController.getInstance().isConnected() && shown(main, R.id.button_pairing_fpv_flight));
        if (modeButton != 0) tap(main.getWindow().getDecorView().findViewById(modeButton));
        return main;
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        return view != null && view.isShown();
    }

    /** A finger down and up in the middle of the view. */
    static void tap(View view) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Coordinates are relative to the view because the events go straight to it; the up comes
        // 80 ms after the down, and then 300 ms run for whatever the tap triggers.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        MainScreen.run(300);
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) {
        // Each step moves the main looper 50 ms, so 300 steps cover 15 s of looper time; the
        // condition is checked before every step and once more for the assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) step();
        assertTrue("waited 15 s", condition.getAsBoolean());
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // The real 20 ms sleep gives threads off the main looper time to act between steps.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drone stand-in's state (GET /debug/state on its HTTP port): mode, flight, drive, control [yaw, throttle, roll, pitch] as last sent. */
    static JSONObject drone() throws Exception {
        try (Scanner in = new Scanner(new URL("http://" + System.getProperty("petrone.drone") + "/debug/state").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response a single token, so next() returns the
            // complete JSON body.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Flashes the drone stand-in with these firmware versions (GET /debug/firmware). */
    static void flash(int main, int sub) throws Exception {
        StandIns.start();
        // The request is made only for its effect, and the response is closed unread.
        new URL("http://" + System.getProperty("petrone.drone") + "/debug/firmware?main=" + main + "&sub=" + sub).openStream().close();
    }

    /** The view with this id that shows (the last one drawn, on top), or null. */
    static View view(Activity activity, int id) {
        return MainScreen.find(activity.getWindow().getDecorView(), v -> v.getId() == id, null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The value a setting's seek bar shows beside it. */
    static String value(Activity activity, int id) {
        return ((TextView) view(activity, id).findViewById(R.id.txtSeekValue)).getText().toString();
    }

    /** A finger drags the seek bar with this id (or the one inside that view) from its thumb to the value. */
    static void seek(Activity activity, int id, int value) throws InterruptedException {
        View v = view(activity, id);
        SeekBar bar = (SeekBar) (v instanceof SeekBar ? v : v.findViewById(R.id.seekbar_progress));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // left is the window x where the track starts, and width is the track's length without
        // padding.
        int left = at[0] + bar.getPaddingLeft(), width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float range = bar.getMax() - bar.getMin();
        // A value maps linearly onto the track. Take a bar at window x 100 with 10 px padding on
        // each side, 220 px wide, range 0 to 100 and progress 50: left is 110 and width is 200, so
        // seeking to 80 drags from x 210 to x 270.
        touch(bar, left + Math.round(width * (bar.getProgress() - bar.getMin()) / range),
                left + Math.round(width * (value - bar.getMin()) / range), at[1] + bar.getHeight() / 2f);
    }

    private static void touch(View v, float from, float to, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        // Events go to the root in window coordinates, so whatever view lies on top at that point
        // receives them.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // No move is sent when the target equals the current position, which leaves a plain tap on
        // the thumb.
        if (to != from) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
        MainScreen.run(300);
    }
}
