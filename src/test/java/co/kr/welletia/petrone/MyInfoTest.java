/*
 * End-to-end test of the My info page. It pairs over BLE with a flashed drone, creates and signs
 * in a fresh account on the server named by the petrone.server property, and flies once. It then
 * checks the page's fields against the counters the drone itself reports through drone(). The
 * @After hook drops the link, so the next test starts unlinked.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import co.kr.welletia.common.controller.DroneController;

import static co.kr.welletia.petrone.MainScreen.*;
import static co.kr.welletia.petrone.WifiDrone.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My info shows the signed-in profile, the drone's flight and drive counters, its firmware and BLE address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class MyInfoTest {

    @After
    public void unlink() {
        DroneController.getInstance().onDisconnect();
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST. The form is written as given, without
     * URL-encoding, so its values must not contain '&' or '='.
     */
    private static void post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("petrone.server") + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void showsProfileCountersAndFirmware() throws Exception {
        // After flash(2, 2) the page is expected to show firmware 2.2.
        flash(2, 2);
        MainScreen screen = new MainScreen();
        BleDrone ble = screen.pair("PETRONE_I1");
        MainActivity main = screen.activity;
        tap(main, R.id.button_pairing_ble_flight);
        // An account as sign-up and the nickname screen leave it on the server, then signed in.
        String nickname = "Info" + System.nanoTime() % 1000000, email = nickname.toLowerCase() + "@example.com";
        post("/Petrone/signup_v2.php", "type=signup&country=KR&password=secret1&email=" + email);
        post("/Petrone/petrone_chekcer.php", "type=updatenickname&nickname=" + nickname + "&email=" + email);
        // Sign-in goes through a separately built login screen. The wait ends once that screen has
        // started an activity, and opened then checks that the activity is MainActivity.
        Activity login = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_id)).setText(email);
        ((EditText) login.findViewById(R.id.edit_login_password)).setText("secret1");
        tap(login, R.id.button_signin);
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        opened(login, MainActivity.class);

        // A takeoff and a landing, with 2 s after each, give the drone's counters something to
        // count.
        DroneController.getInstance().sendTakeoff();
        run(2000);
        DroneController.getInstance().sendLanding();
        run(2000);
        // The page is opened, closed and opened again, and the assertions read it as shown on the
        // second opening.
        tap(main, R.id.btn_open);
        tap(main, R.id.btn_my_info);
        tap(main, R.id.btn_close);
        tap(main, R.id.btn_open);
        tap(main, R.id.btn_my_info);

        JSONObject drone = drone();
        assertEquals(nickname, text(main, R.id.text_nickname));
        assertEquals("1", text(main, R.id.text_level));
        assertEquals("2.2", text(main, R.id.text_firmware_ver));
        assertEquals(drone.getString("takeoffs"), text(main, R.id.text_take_off_num));
        assertEquals(drone.getString("landings"), text(main, R.id.text_landing_num));
        long seconds = drone.getLong("flightMs") / 1000;
        // The total flight time is compared as zero-padded hours, minutes and seconds: 3725 s
        // reads "01h 02m 05s".
        assertEquals(String.format("%02dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60), text(main, R.id.text_total_fight_time));
        assertEquals(drone.getString("driveAccidents"), text(main, R.id.text_crash_num_d));
        // The UDID field is expected to show the paired BLE device's address.
        assertEquals(ble.device.getAddress(), text(main, R.id.text_petrone_udid));
    }
}
