package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.ViewFirmwareAlert;
import co.kr.welletia.common.view.ViewPetroneModeBLE;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the app opens it (login's Skip starts MainActivity). */
final class MainScreen {

    final MainActivity activity;

    MainScreen() throws Exception {
        this(null);
    }

    /** Started after signing in to this account (as login leaves it: e-mail and nickname), or with none. */
    MainScreen(String account) throws Exception {
        Host.setUp();
        StandIns.start();
        if (account != null) {
            DroneStatus.getInstance().loginID = account;
            // The nickname is the part before '@', so "pilot@x" gives "pilot". An account without
            // '@' makes substring(0, -1) throw before any activity is built.
            DroneStatus.getInstance().nickname = account.substring(0, account.indexOf('@'));
        }
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /** Lets ms pass in real time (drone answers, the app's timers) with the main looper's clock in step. */
    static void run(long ms) throws InterruptedException {
        long start = System.currentTimeMillis(), clock = 0;
        do {
            Thread.sleep(20);
            // Each step advances the looper by at least 20 ms, so the loop ends even when a sleep
            // returns early. When a sleep returns late, the step follows the real elapsed time: a
            // first sleep of 35 ms idles the looper 35 ms. With ms = 300 the loop stops once the
            // looper clock reaches 300 or more.
            long now = Math.max(clock + 20, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        } while (clock < ms);
    }

    /** A finger down and up on the shown view with this id (the last one drawn), then 300 ms pass. */
    static void tap(Activity screen, int id) throws InterruptedException {
        // find keeps the last shown match in drawing order, so when a dialog over the screen has a
        // view with the same id, the dialog's view is the one tapped.
        View v = find(screen.getWindow().getDecorView(), view -> view.getId() == id, null);
        assertNotNull("shows " + screen.getResources().getResourceEntryName(id), v);
        touch(v);
        run(300);
    }

    /** A finger down and up through the window at the view's centre. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A view at window position (100, 40) with size 60×20 is touched at (130, 50).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go through the root view at window coordinates, so whatever is drawn at that
        // point receives them, as with a real finger. The up event is stamped 80 ms after the down
        // event.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap(int id) throws InterruptedException {
        tap(activity, id);
    }

    /** The last shown view that matches (the one drawn on top), or best. */
    static View find(View v, Predicate<View> match, View best) {
        // A hidden view's whole subtree is skipped, because isShown is also false for every child
        // of a hidden parent.
        if (!v.isShown()) return best;
        if (match.test(v)) best = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) best = find(((ViewGroup) v).getChildAt(i), match, best);
        return best;
    }

    /** The shown view of this class, or null. */
    <T extends View> T shown(Class<T> type) {
        // isInstance also matches subclasses, and when several such views are shown, the last one
        // drawn is returned.
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance, null));
    }

    /** Whether a shown text on the screen reads this string. */
    static boolean shows(Activity screen, int stringId) {
        String text = screen.getString(stringId);
        // The whole text must equal the string, so a label that only contains it does not count.
        return find(screen.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), null) != null;
    }

    boolean shows(int stringId) {
        return shows(activity, stringId);
    }

    /** The permissions the last dialog asked for; the user answers it (allow: they are granted). */
    String[] answer(boolean allow) throws InterruptedException {
        // This needs an earlier permission request from this activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Permissions are granted before the callback runs, so permission checks made inside it
        // already see them.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        run(300);
        return asked.requestedPermissions;
    }

    /** The user has allowed every permission the app asks for. */
    static void allowAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO");
    }

    /** Pairs over BLE with a drone of this name as a user does; the firmware offer, when it comes, is declined. */
    BleDrone pair(String name) throws InterruptedException {
        allowAll();
        tap(R.id.button_main_ble);
        // The drone starts advertising only after the BLE button has been tapped. The following
        // 1500 ms let the scan find it and list it as a cell.
        BleDrone drone = BleDrone.advertise(name, -50);
        run(1500);
        tap(R.id.cell_ble_select);
        tap(R.id.btn_ble_connect);
        declineFirmware();
        assertTrue(DroneController.getInstance().isConnected());
        assertNotNull(shown(ViewPetroneModeBLE.class));
        return drone;
    }

    /** Waits up to 2 s for the firmware offer that follows a link and declines it. */
    void declineFirmware() throws InterruptedException {
        // The wait is at most 20 rounds of 100 ms and stops early once the alert shows. When no
        // alert comes, nothing is tapped.
        for (int i = 0; i < 20 && shown(ViewFirmwareAlert.class) == null; i++) run(100);
        if (shown(ViewFirmwareAlert.class) != null) tap(R.id.btn_cancel);
    }

    /** The activity this screen started last, opened as Android would. */
    <T extends Activity> T opened(Class<T> type) {
        return opened(activity, type);
    }

    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be opened only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs the new activity through create, start and resume and makes it visible, the
        // same way the main screen was built.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
