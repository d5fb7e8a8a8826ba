/*
 * Checks the firmware update flow against the Wi-Fi drone host. WifiDrone's helpers set the
 * drone's firmware, link it, wait with until and read the drone's state as JSON. One test runs
 * from the offer shown on connect, through the update and the dropped link, to a relink and the
 * gyro reset. The other feeds five version pairs into the firmware view. unlink runs after each
 * test, so the next test starts without a link.
 */
package co.kr.welletia.petrone;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.ViewPetroneFirmware;

import static co.kr.welletia.petrone.MainScreen.*;
import static co.kr.welletia.petrone.WifiDrone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The update offered on connect, streamed to the drone block by block, then the gyro reset; and when Update shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class FirmwareTest {

    @After
    public void unlink() {
        DroneController.getInstance().onDisconnect();
    }

    @Test
    public void offerOnConnectStreamsBothImagesThenTheGyroResetIsAsked() throws Exception {
        // With the drone flashed to 1.1, the view shown on connect must compare 1.1 against the
        // server's 2.2.
        flash(1, 1);
        MainActivity main = link(0);
        until(() -> view(main, R.id.text_new_ver) != null);
        assertEquals("1.1", text(main, R.id.text_current_ver));
        assertEquals("2.2", text(main, R.id.text_new_ver));

        tap(main, R.id.btn_update);
        until(() -> view(main, R.id.text_sub_progress) != null);
        // The update ends with the drone dropping the link. Only then must both images report
        // version 2 and the progress view be gone.
        until(() -> !DroneController.getInstance().isConnected());
        JSONObject firmware = drone().getJSONObject("firmware");
        assertEquals(2, firmware.getJSONObject("1").getInt("version"));
        assertEquals(2, firmware.getJSONObject("2").getInt("version"));
        assertNull(view(main, R.id.text_sub_progress));

        // Reads the reset count before the tap, so exactly one more reset is expected.
        int resets = drone().getInt("gyroResets");
        tap(main, R.id.btn_fpv_close);
        tap(main, R.id.btn_open);
        tap(main, R.id.btn_pairing);
        tap(main, R.id.button_main_fpv);
        until(() -> view(main, R.id.btn_reset) != null);
        // After the relink, the update offer must not come back, since both parts are now current.
        run(1000);
        assertNull(view(main, R.id.text_new_ver));
        tap(main, R.id.btn_reset);
        assertEquals(resets + 1, drone().getInt("gyroResets"));
        assertNull(view(main, R.id.btn_reset));
        // The app must no longer treat a gyro reset as pending.
        assertFalse(DroneController.getInstance().onNeedGyroReset());
    }

    @Test
    public void updateShowsWhenEitherPartIsOlderThanTheServers() throws Exception {
        Host.setUp();
        StandIns.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row gives main version, sub version, and the expected Update visibility against the
        // server's 2.2. Each part is compared on its own, so {3, 1} still shows Update: its sub
        // part is older even though its main part is newer.
        int[][] drones = {{2, 2, View.GONE}, {3, 2, View.GONE}, {2, 1, View.VISIBLE}, {1, 2, View.VISIBLE}, {3, 1, View.VISIBLE}};
        for (int[] drone : drones) {
            // The versions are set on the shared status before a fresh firmware view is added, so
            // the new view reads them.
            DroneStatus.getInstance().mainVersion = (short) drone[0];
            DroneStatus.getInstance().subVersion = (short) drone[1];
            main.addContentView(new ViewPetroneFirmware(main), new FrameLayout.LayoutParams(-1, -1));
            run(50);
            tap(main, R.id.btn_check_ver);
            until(() -> "2.2".equals(text(main, R.id.text_new_ver)));
            // The assertion message names the version pair, such as 2.1, when a row fails.
            assertEquals(drone[0] + "." + drone[1], drone[2], main.findViewById(R.id.btn_update).getVisibility());
            tap(main, R.id.btn_ok);
        }
    }
}
