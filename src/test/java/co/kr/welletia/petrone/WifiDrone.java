package co.kr.welletia.petrone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * {@code tap(activity, id)} and {@code seek} touch the screen where the view shows, so what is drawn above it
 * takes the touch as on a phone.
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
        DroneController.getInstance().onDisconnect();
        until(() -> !DroneController.getInstance().isConnected());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_main_fpv));
        until(() -> DroneController.getInstance().isConnected() && shown(main, R.id.button_pairing_fpv_flight));
        if (modeButton != 0) tap(main.getWindow().getDecorView().findViewById(modeButton));
        return main;
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        return view != null && view.isShown();
    }

    /** A finger down and up in the middle of the view. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle(300);
    }

    /** Opens the screen the activity started last, as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("opened " + next, next != null && type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Lets ms pass on the main looper (and in real time, for the drone's answers). */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) step();
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) step();
        assertTrue("waited 15 s", condition.getAsBoolean());
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drone stand-in's state (GET /debug/state on its HTTP port). */
    static JSONObject drone() throws Exception {
        try (Scanner in = new Scanner(new URL("http://" + System.getProperty("petrone.drone") + "/debug/state").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Flashes the drone stand-in with these firmware versions (GET /debug/firmware). */
    static void flash(int main, int sub) throws Exception {
        StandIns.start();
        new URL("http://" + System.getProperty("petrone.drone") + "/debug/firmware?main=" + main + "&sub=" + sub).openStream().close();
    }

    /** The view with this id that shows (the last one drawn, on top), or null. */
    static View view(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id, null);
    }

    private static View find(View v, int id, View best) {
        if (!v.isShown()) return best;
        if (v.getId() == id) best = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) best = find(((ViewGroup) v).getChildAt(i), id, best);
        return best;
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The value a setting's seek bar shows beside it. */
    static String value(Activity activity, int id) {
        return ((TextView) view(activity, id).findViewById(R.id.txtSeekValue)).getText().toString();
    }

    /** A finger down and up on the screen at the centre of the view that shows with this id. */
    static void tap(Activity activity, int id) {
        View v = view(activity, id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v, at[0] + v.getWidth() / 2f, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger drags the seek bar with this id (or the one inside that view) from its thumb to the value. */
    static void seek(Activity activity, int id, int value) {
        View v = view(activity, id);
        SeekBar bar = (SeekBar) (v instanceof SeekBar ? v : v.findViewById(R.id.seekbar_progress));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int left = at[0] + bar.getPaddingLeft(), width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float range = bar.getMax() - bar.getMin();
        touch(bar, left + Math.round(width * (bar.getProgress() - bar.getMin()) / range),
                left + Math.round(width * (value - bar.getMin()) / range), at[1] + bar.getHeight() / 2f);
    }

    private static void touch(View v, float from, float to, float y) {
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        if (to != from) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
        idle(300);
    }
}
