/*
 * Shared steps for the battle tests, built on WifiDrone and MainScreen. linked() prepares the main
 * screen for battle. lastShot, fired and hit read and drive the drone's IR through its JSON state
 * and debug endpoint. gauge, flying and landed read app state. Two clocks are in use:
 * MainScreen.run moves real time, while skip idles only the main looper, so steps posted with
 * delays fire but clocks read from the system do not move. until() polls a condition against real
 * time and pumps the looper in 50 ms steps between checks, and most waits in the tests go through
 * it.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.kr.welletia.common.controller.BattleItemManager;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.ViewBattleGauge;

import org.json.JSONArray;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone of the battle tests on top of {@link WifiDrone} and {@link MainScreen}: the main screen linked in flight FPV mode,
 * signed in or not; the main looper's clock alone; the shot's double tap, the keyboard, the inventory; the drone
 * stand-in's hit door and the IR it fired.
 */
final class BattlePhone {

    private BattlePhone() {
    }

    /**
     * The main screen linked over Wi-Fi in flight FPV mode with the firmware offer declined; signed in as this
     * player (as login leaves it: e-mail, uid, nickname, level) unless nickname is null; the battle items loaded
     * as login loads them.
     */
    static MainActivity linked(String nickname, int uid) throws Exception {
        // WifiDrone.link picks flight FPV pairing. Any earlier link is dropped first, which signs
        // out, so the sign-in fields are set only after it.
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_flight);   // drops any earlier link, which signs out
        if (nickname != null) {
            DroneStatus.getInstance().loginID = nickname.toLowerCase() + "@example.org";
            DroneStatus.getInstance().uid = uid;
            DroneStatus.getInstance().nickname = nickname;
            DroneStatus.getInstance().level = 1;
        }
        // Items are loaded on the linked screen as login would load them, whether or not a player
        // is signed in.
        BattleItemManager.getInstance().initManager(main);
        MainScreen.run(1500);
        // After 1.5 s a firmware update offer may be shown; its cancel button declines it.
        if (WifiDrone.view(main, R.id.btn_update) != null) MainScreen.tap(main, R.id.btn_cancel);
        return main;
    }

    /** The IR words the drone fired, in hex. */
    static JSONArray fired() throws Exception {
        return WifiDrone.drone().getJSONArray("fired");
    }

    /** The drone's last IR shot becomes this one (the packet may take a moment on a busy machine). */
    static void lastShot(String want) throws Exception {
        String last = "";
        // Polls up to 60 times, 50 ms apart (about 3 s), and stops as soon as the newest word
        // matches. An empty list reads as "" so the assert still reports it.
        for (int i = 0; i < 60 && !last.equals(want); i++, MainScreen.run(50)) {
            JSONArray shots = fired();
            last = shots.length() == 0 ? "" : shots.getString(shots.length() - 1);
        }
        assertEquals(want, last);
    }

    /** Another team's drone hits this one with this IR word (byte 2 character, byte 3 item). */
    static void hit(String team, int value) throws Exception {
        get("http://" + System.getProperty("petrone.drone") + "/debug/hit?team=" + team + "&value=" + value);
    }

    static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response body one token. An empty body would make
            // next() throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    static int gauge(Activity screen, int id) {
        return ((ViewBattleGauge) WifiDrone.view(screen, id)).getCurrent();
    }

    static boolean flying() {
        return DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight;
    }

    static boolean landed() {
        // Ready status alone is not enough: the link must also be up, so a lost link never counts
        // as landed.
        return DroneController.getInstance().isConnected()
                && DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady;
    }

    /** Lets ms pass on the main looper's clock only (the app's delayed steps, not its real-time clocks). */
    static void skip(long ms) {
        // idleFor runs every looper task due within ms. The real-time clock does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until done, failing after ms. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        // A condition that already holds returns at once without pumping. Otherwise each 50 ms
        // step runs before the deadline is checked again.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); MainScreen.run(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** Two taps 100 ms apart (the battle's shot). */
    static void doubleTap(Activity screen, int id) throws InterruptedException {
        MainScreen.touch(WifiDrone.view(screen, id));
        // The 100 ms gap is real time, so the two touches are far enough apart to count as a
        // double tap rather than one touch. run(300) then gives the shot time to go out.
        Thread.sleep(100);
        MainScreen.touch(WifiDrone.view(screen, id));
        MainScreen.run(300);
    }

    /** Types on the keyboard into the shown field with this id, then presses Done. */
    static void keys(Activity screen, int id, String text) throws InterruptedException {
        EditText edit = (EditText) WifiDrone.view(screen, id);
        edit.requestFocus();
        // Events from the virtual keyboard map pass through the field's input filters like real
        // typing; this is how letters get rejected in the number field.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) edit.dispatchKeyEvent(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainScreen.run(100);
    }

    /** Opens the inventory, puts these items (their numbers in the list) into slots 1, 2, ... and closes it. */
    static void equip(Activity screen, int... items) throws InterruptedException {
        // At most four items fit. A fifth would index past this array and throw.
        int[] slots = {R.id.button_slot_item1, R.id.button_slot_item2, R.id.button_slot_item3, R.id.button_slot_item4};
        MainScreen.tap(screen, R.id.battle_button_inventory);
        for (int i = 0; i < items.length; i++) {
            tapItem(screen, items[i]);
            MainScreen.tap(screen, slots[i]);
        }
        MainScreen.tap(screen, R.id.btn_inventory_close);
    }

    /** Taps the item with this number in the inventory list (six a row). */
    private static void tapItem(Activity screen, int item) throws InterruptedException {
        // Worked example: item 14 is in row (14 - 1) / 6 = 2, the third row, and cell (13 % 6) + 1
        // = 2, so cell_item_2. Item 1 is row 0, cell_item_1.
        View row = ((ViewGroup) WifiDrone.view(screen, R.id.layout_item_list)).getChildAt((item - 1) / 6);
        View cell = row.findViewById(screen.getResources().getIdentifier("cell_item_" + ((item - 1) % 6 + 1), "id", screen.getPackageName()));
        assertNotNull("the view shows", cell);
        MainScreen.touch(cell);
        MainScreen.run(100);
    }
}
