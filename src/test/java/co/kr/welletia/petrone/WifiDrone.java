package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import co.kr.welletia.common.controller.DroneController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen linked over Wi-Fi (FPV) to the drone stand-in, the user's taps and drags on it, and a look at
 * the drone (its HTTP /debug routes).
 */
final class WifiDrone {

    private WifiDrone() {
    }

    /** The main screen as the app opens it after the login screen (which loads the settings), FPV permitted. */
    static MainActivity main() throws Exception {
        Host.setUp();
        StandIns.start();
        Robolectric.buildActivity(login.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(main.perms_fpv);
        return main;
    }

    /** Taps WI-FI (FPV) and waits until the link is up and the app has read the drone's versions. */
    static void link(Activity main) throws Exception {
        tap(main, R.id.button_main_fpv);
        until(() -> DroneController.getInstance().isConnected(), 5000);
        settle(1000);
    }

    /** Flashes the drone with these firmware versions. */
    static void flash(int main, int sub) throws Exception {
        get("/debug/firmware?main=" + main + "&sub=" + sub);
    }

    /** The drone's state as it reports it. */
    static JSONObject drone() throws Exception {
        return new JSONObject(get("/debug/state"));
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("petrone.drone") + path).openStream()) {
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    /** Lets time pass on the main looper and in real time (network answers) until done, failing after ms. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(20);
        }
    }

    static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id that shows (the last one drawn on top), or null. */
    static View shown(Activity a, int id) {
        return find(a.getWindow().getDecorView(), id, null);
    }

    private static View find(View v, int id, View best) {
        if (!v.isShown()) return best;
        if (v.getId() == id) best = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) best = find(((ViewGroup) v).getChildAt(i), id, best);
        return best;
    }

    static String text(Activity a, int id) {
        return ((TextView) shown(a, id)).getText().toString();
    }

    /** The value a setting's seek bar shows beside it. */
    static String value(Activity a, int id) {
        return ((TextView) shown(a, id).findViewById(R.id.txtSeekValue)).getText().toString();
    }

    /** A finger down and up at the centre of the view that shows with this id. */
    static void tap(Activity a, int id) throws InterruptedException {
        View v = shown(a, id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v, at[0] + v.getWidth() / 2f, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger drags the seek bar with this id (or the one inside that view) from its thumb to the value. */
    static void seek(Activity a, int id, int value) throws InterruptedException {
        View v = shown(a, id);
        SeekBar bar = (SeekBar) (v instanceof SeekBar ? v : v.findViewById(R.id.seekbar_progress));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int left = at[0] + bar.getPaddingLeft(), width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float range = bar.getMax() - bar.getMin();
        touch(bar, left + Math.round(width * (bar.getProgress() - bar.getMin()) / range),
                left + Math.round(width * (value - bar.getMin()) / range), at[1] + bar.getHeight() / 2f);
    }

    private static void touch(View v, float from, float to, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        if (to != from) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
        settle(100);
    }
}
