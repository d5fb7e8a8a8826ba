/*
 * Drives the solo screen end to end against live network peers: a drone linked over Wi-Fi, whose
 * reported state is read back as JSON through drone(), and an HTTP account server reached with
 * post. Each test puts the drone into a mode with ready, taps buttons and touches the lever, then
 * polls with until. until pumps the main looper and real time for up to 10 seconds until a
 * condition holds on the drone's JSON, DroneStatus and the on-screen label. flyFromTheMainMenu
 * changes the shared control-method setting, so tearDown restores it after every test.
 */
package co.kr.welletia.petrone;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.SettingController;

import static co.kr.welletia.petrone.WifiDrone.drone;
import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.WifiDrone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Solo play with a drone linked over Wi-Fi (the drone stand-in), and the take-off button's rule. */
@RunWith(RobolectricTestRunner.class)
public class SoloTest {

    /**
     * Mode codes passed to sendPetroneMode. ready expects flight mode exactly when the code is
     * below 0x20, so FLIGHT_FPV must be a flight mode and DRIVE_FPV a drive mode.
     */
    static final int FLIGHT_FPV = 0x12, DRIVE_FPV = 0x21;

    @After
    public void tearDown() {
        // SettingController is a singleton shared by every test in the JVM. The flight test sets
        // this to 0, so it is put back to 1 here; otherwise the next test would inherit the
        // lever-and-tilt method.
        SettingController.getInstance().getControl().flightControlMethod = 1;
    }

    @Test
    public void flyFromTheMainMenu() throws Exception {
        // A new address on every run, built from nanoTime, so the signup never meets an account
        // that an earlier run left on the server.
        String email = "solo" + System.nanoTime() + "@example.com";
        post("/Petrone/signup_v2.php", "type=signup&email=" + email + "&password=pw1234&country=KR");
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_flight);
        // The uid from the sign-in answer is placed in DroneStatus before flying. The final check
        // expects the flight field of this same sign-in answer to grow by the seconds flown.
        DroneStatus.getInstance().uid = new JSONObject(post("/auth/petrone/signin", "email=" + email + "&password=pw1234")).getInt("uid");
        ready(FLIGHT_FPV);
        SettingController.getInstance().getControl().flightControlMethod = 0;  // one lever and the phone's tilt
        // Turning the axis on is expected to move DroneStatus to absolute coordinates. The wait
        // makes sure that state is seen before the solo screen opens. The test turns the axis off
        // again at its end.
        DroneController.getInstance().sendPetroneAxis(true);
        until("absolute coordinate", () -> DroneStatus.getInstance().getCoordinate() == DroneStatus.DroneCoordinate.DroneCoordinateAbsolute);

        tap(main.findViewById(R.id.button_main_solo));
        SoloActivity activity = MainScreen.opened(main, SoloActivity.class);
        TextView label = activity.findViewById(R.id.text_solo_takeoff);
        assertEquals("TAKE OFF", label.getText().toString());

        tap(activity.findViewById(R.id.button_solo_takeoff));
        // The label follows the drone: it reads LANDING only once the drone reports flight value
        // 3, which the check names flying.
        until("flying", () -> drone().optInt("flight") == 3 && label.getText().toString().equals("LANDING"));
        // Taken only after flying is seen, so the seconds computed from it undercount the real
        // take-off-to-landing time.
        long flying = System.currentTimeMillis();
        View lever = activity.findViewById(R.id.leverLeft);
        // Offsets are from the lever's centre: down at the centre, then a move 35 px right and 35
        // px up. After that, control channels 0 and 1 should turn positive.
        drag(lever, MotionEvent.ACTION_DOWN, 0, 0);
        drag(lever, MotionEvent.ACTION_MOVE, 35, -35);
        until("the lever's yaw and throttle reach the drone", () -> control(0) > 0 && control(1) > 0);
        drag(lever, MotionEvent.ACTION_UP, 0, 0);
        // Lifting the finger must recentre the lever, so both channels return to exactly 0 rather
        // than merely shrinking.
        until("the lever back in the middle", () -> control(0) == 0 && control(1) == 0);

        // The first tap turns motion control on and the tap below turns it off. A level tilt is
        // reported before the 20,-15 tilt, which should drive channels 2 and 3 negative.
        tap(activity.findViewById(R.id.btn_motion));
        Plugs.tilt(0, 0);
        Plugs.tilt(20, -15);
        until("the tilt's roll and pitch reach the drone", () -> control(2) < 0 && control(3) < 0);
        tap(activity.findViewById(R.id.btn_motion));

        // Captured before the taps so the check can expect exactly one more heading reset and a
        // roll trim 10 higher, capped at 100. For example, a trim of 95 must read 100, and 40 must
        // read 50.
        int headings = drone().getInt("headings"), trim = SettingController.getInstance().getTrim().flightLeftRight;
        tap(activity.findViewById(R.id.button_absolute));
        // The right-hand arrow of the roll trim control inside the view_petrone_simple panel.
        tap(activity.findViewById(R.id.view_petrone_simple).findViewById(R.id.progressTrimRoll).findViewById(R.id.progress_right));
        until("heading reset and roll trim step", () -> drone().getInt("headings") == headings + 1
                && drone().getJSONArray("trim").getInt(0) == Math.min(trim + 10, 100));

        tap(activity.findViewById(R.id.button_solo_back));
        // Back is tapped while still airborne; the activity must refuse it and stay open.
        assertFalse("Back is refused while flying", activity.isFinishing());
        tap(activity.findViewById(R.id.button_solo_takeoff));
        until("landed", () -> drone().optInt("flight") == 1 && label.getText().toString().equals("TAKE OFF"));
        // Whole seconds since flying was seen; for example, 5300 ms gives 5. The server total may
        // be any value at least this large, and never less than 2, even for a very short flight.
        long seconds = (System.currentTimeMillis() - flying) / 1000;  // take-off to landing is longer still
        until("the whole flight's seconds on the server", () -> new JSONObject(post("/auth/petrone/signin",
                "email=" + email + "&password=pw1234")).getInt("flight") >= Math.max(seconds, 2));
        tap(activity.findViewById(R.id.button_solo_back));
        assertTrue(activity.isFinishing());
        // Undoes the sendPetroneAxis(true) from the start, so the drone does not keep that setting
        // for later tests.
        DroneController.getInstance().sendPetroneAxis(false);
    }

    @Test
    public void takeoffButtonFollowsTheDroneState() throws Exception {
        // The drone is linked with 0 in place of a pairing button id, and SoloActivity is built
        // directly rather than opened from the main menu.
        WifiDrone.link(0);
        ready(DRIVE_FPV);
        SoloActivity activity = Robolectric.buildActivity(SoloActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.text_solo_takeoff);
        // In drive mode the same button starts and stops driving. The label becomes STOP once the
        // drive value reaches 3, and returns to START at 1.
        tap(activity.findViewById(R.id.button_solo_takeoff));
        until("driving", () -> drone().optInt("drive") == 3 && label.getText().toString().equals("STOP"));
        tap(activity.findViewById(R.id.button_solo_takeoff));
        until("stopped", () -> drone().optInt("drive") == 1 && label.getText().toString().equals("START"));

        ready(FLIGHT_FPV);
        tap(activity.findViewById(R.id.button_solo_takeoff));
        // Waits only for the take-off state, so the next tap lands before the drone reports
        // flying.
        until("taking off", () -> DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusTakeOff);
        tap(activity.findViewById(R.id.button_solo_takeoff));  // not flying yet: nothing is sent
        // Had the tap been sent as a landing, the drone would not settle at flight value 3 with
        // DroneStatus in Flight. Passing this check shows the tap was ignored.
        until("flying, not landing", () -> drone().optInt("flight") == 3
                && DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusFlight);
        // Now that the drone is flying, the same button must land it.
        tap(activity.findViewById(R.id.button_solo_takeoff));
        until("landed", () -> drone().optInt("flight") == 1);
        tap(activity.findViewById(R.id.button_solo_back));
    }

    /** The drone set to that mode (as the mode chooser does) and on the ground. */
    static void ready(int mode) throws Exception {
        // The mode is sent and then confirmed from both sides. The drone's JSON and DroneStatus
        // must agree on FPV and on flight versus drive (flight below 0x20). They must also agree
        // on the ready state of the matching kind: flight status for flight modes, drive status
        // otherwise.
        DroneController.getInstance().sendPetroneMode(mode);
        until("mode " + mode, () -> drone().getInt("mode") == mode
                && DroneStatus.getInstance().isFPVMode() && DroneStatus.getInstance().isFlightMode() == mode < 0x20
                && (DroneStatus.getInstance().isFlightMode() ? DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady
                : DroneStatus.getInstance().getDriveStatus() == DroneStatus.DroneDriveStatus.DroneDriveStatusReady));
    }

    /**
     * Sends one touch at the lever's centre plus dx,dy in the lever's own coordinates. It then
     * runs 50 ms so the lever handles the event before the next one arrives.
     */
    private static void drag(View lever, int action, float dx, float dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        lever.dispatchTouchEvent(MotionEvent.obtain(t, t, action, lever.getWidth() / 2f + dx, lever.getHeight() / 2f + dy, 0));
        run(50);
    }

    /**
     * Works like a supplier that may throw, so checks can call JSON getters that throw checked
     * exceptions.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the main looper and real time run (the drone answers over the network) until ok holds, 10 s at most. */
    static void until(String what, Check check) throws Exception {
        // 200 rounds of run(50) make up the 10 s. The check is evaluated once more inside the
        // assert, so the final state decides the result, and a failure carries the what text.
        for (int i = 0; i < 200 && !check.ok(); i++) run(50);
        assertTrue(what, check.ok());
    }

    /**
     * Reads one channel of the drone's reported control array. The tests read 0 and 1 for the
     * lever's yaw and throttle, and 2 and 3 for the tilt's roll and pitch.
     */
    static int control(int i) throws Exception {
        return drone().getJSONArray("control").getInt(i);
    }

    /**
     * POSTs a URL-encoded form to port 8000 on the host named by the petrone.server property and
     * returns the whole body as one string. A status of 400 or above makes getInputStream throw,
     * which fails the calling test.
     */
    static String post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("petrone.server") + ":8000" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // The \A delimiter makes next() return the entire stream at once. An empty body would
            // make next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
