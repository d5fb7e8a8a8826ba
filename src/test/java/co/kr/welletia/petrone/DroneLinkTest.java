/*
 * Drives the main screen through pairing, the FPV link, modes and link loss. BleDrone plays the
 * drone over BLE, and the host named by petrone.drone serves its Wi-Fi link. Each test builds a
 * fresh MainScreen, taps through the UI, and advances time with run. It then checks views, saved
 * preferences and the exact DF02 values the drone received. wifiOn runs after every test, so a
 * test that switched the drone's Wi-Fi off does not leave it off for the next one.
 */
package co.kr.welletia.petrone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneSocket;
import co.kr.welletia.common.view.ViewPetroneFPVManual;
import co.kr.welletia.common.view.ViewPetroneModeFPV;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pairing over BLE, the Wi-Fi (FPV) link, modes and the top bar, unpair and disconnect, rename. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class DroneLinkTest {

    @After
    public void wifiOn() {
        BleDrone.wifi(true);
    }

    /** The list shows the drone with its signal; select, Connect, progress, the mode choice; first link saved. */
    @Test
    public void pairOverBle() throws Exception {
        MainScreen main = new MainScreen();
        MainScreen.allowAll();
        main.tap(R.id.button_main_ble);
        // Advertised after the scan has started, so the result arrives through the running scan's
        // callback. A signal of -95 dBm must show as a half-full bar.
        BleDrone drone = BleDrone.advertise("PETRONE_P1", -95);
        run(1500);
        assertEquals("PETRONE_P1", text(main, R.id.cell_ble_title));
        assertEquals(0.5f, signal(main), 0.02f);

        main.tap(R.id.cell_ble_select);
        main.tap(R.id.btn_ble_connect);
        assertTrue(DroneController.getInstance().isConnected());
        run(800);
        // Among the DF02 writes there must be one equal to exactly these three bytes.
        assertTrue(sent(drone, 0x12, 0x11, 0x02));
        // The whole preference map is turned into text and searched for the address, so the check
        // passes wherever the address is stored.
        String saved = main.activity.getSharedPreferences("petrone_setting", 0).getAll().toString();
        assertTrue(saved, saved.contains(drone.device.getAddress()));
    }

    /** One row a drone (a second advertisement updates its signal); nameless devices are left out. */
    @Test
    public void scanListHasOneRowPerNamedDrone() throws Exception {
        MainScreen main = new MainScreen();
        MainScreen.allowAll();
        main.tap(R.id.button_main_ble);
        run(1200);
        BleDrone.advertise("PETRONE_S1", -100);
        // This device has no name and a stronger signal than the drone. It is sent only to the
        // scans running now, and it must not get a row.
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:0E:00:00:00:01");
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(nameless, null, -40, 0));
        run(700);
        // The same name gives the same address, so the stronger -20 dBm must update the existing
        // row to a full bar instead of adding a second row.
        BleDrone.advertise("PETRONE_S1", -20);
        run(700);
        assertEquals(1, ((LinearLayout) main.activity.findViewById(R.id.petroneDeviceList)).getChildCount());
        assertEquals(1f, signal(main), 0f);
    }

    /** A drone that does not answer: the progress runs out and the failure shows; the list comes back. */
    @Test
    public void failedConnectShowsMessage() throws Exception {
        MainScreen main = new MainScreen();
        MainScreen.allowAll();
        main.tap(R.id.button_main_ble);
        // Unplugged before any connect, so accept ignores the app's attempt and only the app's own
        // timeout ends it.
        BleDrone.advertise("PETRONE_F1", -60).unplug();
        run(1500);
        main.tap(R.id.cell_ble_select);
        main.tap(R.id.btn_ble_connect);
        assertEquals(View.VISIBLE, main.activity.findViewById(R.id.ble_progress).getVisibility());
        // Six seconds must cover the app's connect timeout. After it, the failure message shows
        // and the progress indicator is hidden.
        run(6000);
        assertTrue(main.shows(R.string.messageConnectionFailed));
        assertEquals(View.INVISIBLE, main.activity.findViewById(R.id.ble_progress).getVisibility());
        assertFalse(DroneController.getInstance().isConnected());
    }

    /** The FPV button links over TCP and offers the FPV modes; unpaired, and with the drone's Wi-Fi off, help. */
    @Test
    public void fpvLinksOverWifiElseShowsHelp() throws Exception {
        MainScreen main = new MainScreen();
        MainScreen.allowAll();
        main.tap(R.id.button_main_fpv);
        main.declineFirmware();
        assertTrue(DroneController.getInstance().isConnected());
        assertFalse(DroneController.getInstance().isBluetooth());
        assertNotNull(main.shown(ViewPetroneModeFPV.class));

        // Closing the mode view, then pairing and confirming the question, unpairs and drops the
        // TCP link.
        main.tap(R.id.btn_fpv_close);
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_pairing);
        main.tap(R.id.button_question_ok);
        assertFalse(DroneController.getInstance().isConnected());
        // With the drone's port closed, the FPV button can only fall back to the manual help view.
        BleDrone.wifi(false);
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_pairing);
        main.tap(R.id.button_main_fpv);
        run(500);
        assertNotNull(main.shown(ViewPetroneFPVManual.class));
    }

    /** A packet that the network splits over two reads reaches the app whole, and the next one after it. */
    @Test
    public void wifiPacketSplitAcrossReadsArrivesWhole() throws Exception {
        StandIns.start();
        List<String> packets = new ArrayList<>();
        Handler app = new Handler(Looper.getMainLooper(), message -> {
            // Only data messages are recorded, as text so the lists can be compared with equals.
            // Returning true consumes every message.
            if (message.what == PetroneSocket.MessageType.SOCK_DATA.ordinal()) packets.add(Arrays.toString((byte[]) message.obj));
            return true;
        });
        // Port 0 takes any free port, and a backlog of one is enough for the single PetroneSocket
        // that connects.
        try (ServerSocket drone = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("petrone.drone")))) {  // the drone's host: every link's
            new PetroneSocket(drone.getInetAddress().getHostAddress(), drone.getLocalPort(), app).start();
            try (Socket link = drone.accept()) {
                // Sends a length byte of 3 and one data byte, then pauses so the rest of the
                // packet arrives in a separate read.
                link.getOutputStream().write(new byte[] {3, 0x11});
                Thread.sleep(100);
                // Two bytes finish the first packet, [0x11, 0x22, 0x33], which is [17, 34, 51].
                // Then a length of 1 with 0x44 forms the second packet, [68].
                link.getOutputStream().write(new byte[] {0x22, 0x33, 1, 0x44});
                run(300);
            }
        }
        assertEquals(Arrays.asList("[17, 34, 51]", "[68]"), packets);
    }

    /** The mode chosen is sent and the top bar shows it with battery and signal; emergency stop in flight. */
    @Test
    public void modeTopBarAndEmergencyStop() throws Exception {
        MainScreen main = new MainScreen();
        // pair links the named drone through the UI and returns its BleDrone, so the drone's
        // writes can be checked.
        BleDrone drone = main.pair("PETRONE_T1");
        main.tap(R.id.button_pairing_ble_drive);
        run(500);
        // Choosing drive mode must write this value on DF02.
        assertTrue(sent(drone, 0x12, 0x10, 0x20));
        assertEquals(main.activity.getString(R.string.mode_drive), text(main, R.id.button_top_type));
        // The battery must show as whole digits followed by a percent sign, for example 87%.
        assertTrue(text(main, R.id.text_top_battery).matches("\\d+%"));
        ImageView signal = main.activity.findViewById(R.id.image_top_signal);
        // Compared by resource id, because the shadow records which resource the drawable was
        // created from.
        assertEquals(R.drawable.petrone_signal, shadowOf(signal.getDrawable()).getCreatedFromResId());

        main.tap(R.id.button_top_type);
        main.tap(R.id.button_pairing_ble_flight);
        run(500);
        main.tap(R.id.button_main_solo);
        SoloActivity solo = main.opened(SoloActivity.class);
        tap(solo, R.id.button_solo_takeoff);
        run(800);
        View stop = solo.findViewById(R.id.button_emstop);
        // The stop button must be visible once the drone is flying after takeoff.
        assertEquals(View.VISIBLE, stop.getVisibility());
        tap(solo, R.id.button_emstop);
        run(1000);
        // The stop command must have been written, and the button must be hidden again.
        assertTrue(sent(drone, 0x12, 0x20, 0x03));
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    /** Unpair asks first, then drops the link; a drone that goes away later shows the disconnect message. */
    @Test
    public void unpairAsksAndDisconnectShowsMessage() throws Exception {
        MainScreen main = new MainScreen();
        main.pair("PETRONE_U1");
        main.tap(R.id.btn_ble_close);
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_pairing);
        // Tapping pairing while linked asks for confirmation first, and the link stays up until OK
        // is tapped.
        assertTrue(main.shows(R.string.messageUnpairing));
        assertTrue(DroneController.getInstance().isConnected());
        main.tap(R.id.button_question_ok);
        assertFalse(DroneController.getInstance().isConnected());
        // Once unlinked, the top bar has no mode to show.
        assertEquals("", text(main, R.id.button_top_type));

        main.tap(R.id.btn_open);
        main.tap(R.id.btn_pairing);
        BleDrone drone = main.pair("PETRONE_U1");
        main.tap(R.id.btn_ble_close);
        main.tap(R.id.button_main_solo);
        SoloActivity solo = main.opened(SoloActivity.class);
        // Unplugging reports a GATT disconnection through the shadow, which the app must show as a
        // message on the solo screen.
        drone.unplug();
        run(300);
        assertTrue(MainScreen.shows(solo, R.string.messageDisconnection));
        assertFalse(DroneController.getInstance().isConnected());
    }

    /** A rename shows in the list, is kept in petrone_setting and is shown again in the next scan. */
    @Test
    public void renameIsKeptAndShownAgain() throws Exception {
        MainScreen main = new MainScreen();
        MainScreen.allowAll();
        main.tap(R.id.button_main_ble);
        BleDrone drone = BleDrone.advertise("PETRONE_R1", -60);
        run(1500);
        main.tap(R.id.cell_ble_select);
        main.tap(R.id.btn_ble_changename);
        ((TextView) main.activity.findViewById(R.id.edit_nickname)).setText("Skylark");
        main.tap(R.id.button_nickname_ok);
        // The new name must replace the advertised name in the row.
        assertEquals("Skylark", text(main, R.id.cell_ble_title));
        String saved = main.activity.getSharedPreferences("petrone_setting", 0).getAll().toString();
        assertTrue(saved, saved.contains(drone.device.getAddress()) && saved.contains("Skylark"));

        // Closing and reopening starts a new scan. The drone is found again because its scan
        // result stays in the shadow scanner, and the saved name must be shown instead of
        // PETRONE_R1.
        main.tap(R.id.btn_close);
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_pairing);
        main.tap(R.id.button_main_ble);
        run(1500);
        assertEquals("Skylark", text(main, R.id.cell_ble_title));
    }

    /**
     * Narrows each int to a byte, so values of 0x80 and above still fit. It needs one written
     * value equal to the whole packet; a longer value that merely starts with the packet does not
     * match.
     */
    private static boolean sent(BleDrone drone, int... packet) {
        byte[] want = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) want[i] = (byte) packet[i];
        return drone.written.stream().anyMatch(value -> Arrays.equals(want, value));
    }

    /** The row's signal bar as a share of the full bar. */
    private static float signal(MainScreen main) {
        // The full-strength drawable's width is the unit, so a bar bitmap half as wide gives 0.5.
        int full = BitmapFactory.decodeResource(main.activity.getResources(), R.drawable.pairing_6).getWidth();
        return ((BitmapDrawable) ((ImageView) main.activity.findViewById(R.id.cell_ble_rssi)).getDrawable()).getBitmap().getWidth() / (float) full;
    }

    private static String text(MainScreen main, int id) {
        return ((TextView) main.activity.findViewById(id)).getText().toString();
    }
}
