package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.ViewBattleGauge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone of the battle tests (J24, J25): the main screen, signed in or not, with the drone stand-in linked over
 * Wi-Fi (FPV) in flight mode; the user's taps; time; a look at the drone and its hit door.
 */
final class BattlePhone {

    private BattlePhone() {
    }

    /** The main screen as login opens it (after loading the settings and items), linked over Wi-Fi, flight FPV mode. */
    static MainActivity linked(String email, String password) throws Exception {
        Host.setUp();
        StandIns.start();
        DroneController.getInstance().onDisconnect();                    // no link left from an earlier test
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new login().perms);
        login start = Robolectric.buildActivity(login.class).setup().get();
        MainActivity main;
        if (email == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            ((EditText) start.findViewById(R.id.edit_login_id)).setText(email);
            ((EditText) start.findViewById(R.id.edit_login_password)).setText(password);
            tap(start, R.id.button_signin);
            until(() -> shadowOf(start).peekNextStartedActivity() != null, 5000);
            main = opened(start, MainActivity.class);
        }
        shadowOf(main.getApplication()).grantPermissions(main.perms_fpv);
        tap(main, R.id.button_main_fpv);
        until(() -> shown(main, R.id.button_pairing_fpv_flight) != null, 5000);
        run(1500);
        if (shown(main, R.id.btn_update) != null) tap(main, R.id.btn_cancel);
        tap(main, R.id.button_pairing_fpv_flight);
        until(() -> DroneStatus.getInstance().isFPVMode() && DroneStatus.getInstance().isFlightMode(), 3000);
        return main;
    }

    /** A new account on the server stand-in with this nickname (as sign-up and the nickname screen leave it). */
    static String account(String nickname, String password) throws Exception {
        StandIns.start();
        String email = nickname.toLowerCase() + System.nanoTime() + "@example.org";
        post("/Petrone/signup_v2.php", "type", "signup", "email", email, "password", password, "country", "KR");
        post("/Petrone/petrone_chekcer.php", "type", "updatenickname", "email", email, "nickname", nickname);
        return email;
    }

    private static void post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("petrone.server") + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(read(http.getInputStream()).contains("\"result\":1"));
    }

    /** The activity this one started last, opened as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The drone's state as the drone stand-in shows it. */
    static JSONObject drone() throws Exception {
        return new JSONObject(get("http://" + System.getProperty("petrone.drone") + "/debug/state"));
    }

    /** The IR words the drone fired, in hex. */
    static JSONArray fired() throws Exception {
        return drone().getJSONArray("fired");
    }

    /** Another team's drone hits this one with this IR word (byte 2 character, byte 3 item). */
    static void hit(String team, int value) throws Exception {
        get("http://" + System.getProperty("petrone.drone") + "/debug/hit?team=" + team + "&value=" + value);
    }

    static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    static int gauge(Activity screen, int id) {
        return ((ViewBattleGauge) shown(screen, id)).getCurrent();
    }

    static boolean flying() {
        return DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight;
    }

    static boolean landed() {
        return DroneController.getInstance().isConnected()
                && DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady;
    }

    /** Lets ms pass in real time (drone and server answers, the app's clocks) with the main looper's clock in step. */
    static void run(long ms) throws InterruptedException {
        long start = System.currentTimeMillis(), clock = 0;
        do {
            Thread.sleep(20);
            long now = Math.max(clock + 20, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        } while (clock < ms);
    }

    /** Lets ms pass on the main looper's clock only (the app's delayed steps, not its real-time clocks). */
    static void skip(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until done, failing after ms. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); run(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** A finger down and up on the shown view with this id (the last one drawn), then 300 ms pass. */
    static void tap(Activity screen, int id) throws InterruptedException {
        touch(shown(screen, id));
        run(300);
    }

    /** Two taps 100 ms apart (the battle's shot). */
    static void doubleTap(Activity screen, int id) throws InterruptedException {
        touch(shown(screen, id));
        Thread.sleep(100);
        touch(shown(screen, id));
        run(300);
    }

    /** Types on the keyboard into the shown field with this id, then presses Done. */
    static void keys(Activity screen, int id, String text) throws InterruptedException {
        EditText edit = (EditText) shown(screen, id);
        edit.requestFocus();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) edit.dispatchKeyEvent(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(100);
    }

    /** Taps the item with this number in the inventory list (six a row). */
    static void tapItem(Activity screen, int item) throws InterruptedException {
        View row = ((ViewGroup) shown(screen, R.id.layout_item_list)).getChildAt((item - 1) / 6);
        touch(row.findViewById(screen.getResources().getIdentifier("cell_item_" + ((item - 1) % 6 + 1), "id", screen.getPackageName())));
        run(100);
    }

    private static void touch(View v) {
        assertNotNull("the view shows", v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String text(Activity screen, int id) {
        return ((TextView) shown(screen, id)).getText().toString();
    }

    /** The shown view with this id (the last one drawn), or null. */
    static View shown(Activity screen, int id) {
        return find(screen.getWindow().getDecorView(), id, null);
    }

    private static View find(View v, int id, View best) {
        if (!v.isShown()) return best;
        if (v.getId() == id) best = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) best = find(((ViewGroup) v).getChildAt(i), id, best);
        return best;
    }
}
