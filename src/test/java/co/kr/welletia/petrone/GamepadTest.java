/*
 * Flies the drone in Solo from a gamepad, a keyboard and the CC2531 USB dongle, and checks the
 * stick mixing and the dongle's report decoding that this rests on. setUp links the drone, keeps a
 * copy of the live speed settings, starts the dongle controller and readies FPV flight. Each test
 * then feeds input through Plugs or through the controllers directly, and polls the drone's JSON
 * state with until and control. The speed object, the control mode and the dongle listener are
 * singletons' state that tests change. tearDown unplugs any dongle, closes any Solo screen, and
 * writes the four speed values and control mode 1 back, so each test starts from the same
 * settings.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.kr.welletia.common.controller.CC2531SerialController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.common.controller.SerialControllerListener;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.SettingSpeed;

import static co.kr.welletia.petrone.SoloTest.FLIGHT_FPV;
import static co.kr.welletia.petrone.SoloTest.control;
import static co.kr.welletia.petrone.SoloTest.ready;
import static co.kr.welletia.petrone.SoloTest.until;
import static co.kr.welletia.petrone.WifiDrone.drone;
import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.WifiDrone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A gamepad, a keyboard and the CC2531 USB dongle fly the drone in solo play; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GamepadTest {

    /**
     * Set only by open(); when it is null, tearDown has no screen to close.
     */
    private ActivityController<SoloActivity> solo;
    /**
     * Set by the tests that plug in a dongle; tearDown unplugs it whenever it is set.
     */
    private UsbDevice dongle;
    /**
     * speed is the live settings object that tests change; kept is a SettingSpeed built from it at
     * setUp, whose four flight fields tearDown copies back.
     */
    private SettingSpeed speed, kept;

    @Before
    public void setUp() throws Exception {
        WifiDrone.link(0);
        speed = SettingController.getInstance().getSpeed();  // the new app process's settings
        kept = new SettingSpeed(speed);
        CC2531SerialController.getInstance().initController(RuntimeEnvironment.getApplication());  // as the app's start does
        run(50);  // its look for a dongle already plugged in
        ready(FLIGHT_FPV);
    }

    @After
    public void tearDown() throws Exception {
        // The dongle is unplugged, and run(50) lets the detach be handled, before the screen is
        // closed.
        if (dongle != null) Plugs.unplugUsb(dongle);
        run(50);
        if (solo != null) {
            // Back is tapped before the lifecycle calls, so the screen leaves as a user would
            // before it is paused, stopped and destroyed.
            tap(solo.get().findViewById(R.id.button_solo_back));
            solo.pause().stop().destroy();
        }
        speed.flightYaw = kept.flightYaw;
        speed.flightUpDown = kept.flightUpDown;
        speed.flightLeftRight = kept.flightLeftRight;
        speed.flightFrontRear = kept.flightFrontRear;
        // Two tests switch to control mode 0, so mode 1 is put back for whatever runs next.
        SettingController.getInstance().getControl().flightControlMode = 1;
    }

    @Test
    public void gamepadAndKeyboardFlyTheDrone() throws Exception {
        SoloActivity activity = open();
        InputDevice pad = Plugs.gamepad(Plugs.XBOX);
        // Plugging the pad in is handled only after the looper has run; the log line under PETRONE
        // proves the app saw it connect.
        run(50);
        assertTrue(ShadowLog.getLogsForTag("PETRONE").stream().anyMatch(log -> log.msg.equals("GAMEPAD CONNECT")));
        press(activity, pad, KeyEvent.KEYCODE_BUTTON_L1);
        until("taken off by L1", () -> drone().getInt("flight") == 3);
        // Of the four stick values, -0.5 in the second place shows up as a positive control(1),
        // and 0.4 in the fourth as a negative control(3).
        activity.dispatchGenericMotionEvent(Plugs.sticks(pad, 0.5f, -0.5f, 0.3f, 0.4f));
        until("the sticks reach the drone", () -> control(0) > 0 && control(1) > 0 && control(2) > 0 && control(3) < 0);
        // The sticks are centred again before the stop, so no leftover stick input is sent after
        // R1.
        activity.dispatchGenericMotionEvent(Plugs.sticks(pad, 0, 0, 0, 0));
        // A mouse hover event goes straight to onGenericMotionEvent. The R1 stop that follows must
        // still work after a motion event that does not come from the pad.
        MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 300, 200, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        activity.onGenericMotionEvent(mouse);
        press(activity, pad, KeyEvent.KEYCODE_BUTTON_R1);
        // The stop must show both in the drone's flight field and in DroneStatus reaching Ready.
        until("stopped by R1", () -> drone().getInt("flight") == 1
                && DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady);

        InputDevice keyboard = Plugs.keyboard();
        run(50);
        assertTrue(ShadowLog.getLogsForTag("PETRONE").stream().anyMatch(log -> log.msg.equals("KEYBOARD CONNECT")));
        press(activity, keyboard, KeyEvent.KEYCODE_G);
        until("taken off by G", () -> drone().getInt("flight") == 3);
        press(activity, keyboard, KeyEvent.KEYCODE_W);
        until("W climbs", () -> control(1) > 0);
        press(activity, keyboard, KeyEvent.KEYCODE_E);
        press(activity, keyboard, KeyEvent.KEYCODE_V);
        until("stopped by V", () -> drone().getInt("flight") == 1);
    }

    @Test
    public void dongleFliesTheDrone() throws Exception {
        open();
        dongle = Plugs.plugUsb(false);
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).revokePermission(dongle, app.getPackageName());  // not allowed yet: the app asks
        // With permission revoked, 100 ms of looper time must pass without the controller opening
        // the dongle.
        run(100);
        assertFalse(CC2531SerialController.getInstance().isConnected());
        shadowOf(usb).addOrUpdateUsbDevice(dongle, true);              // the user allows it
        // The broadcast carries the app's USB permission action and the granted flag, which the
        // controller waits for before it opens the device.
        app.sendBroadcast(new Intent("co.kr.welletia.petrone.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, dongle)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        until("dongle open", () -> CC2531SerialController.getInstance().isConnected());
        // A press of byte 2's 0x08 followed by its release; the takeoff comes only on the release
        // report.
        Plugs.report(report(0, 0x08, 0x80, 0x80, 0x80, 0x80));
        Plugs.report(report(0, 0, 0x80, 0x80, 0x80, 0x80));
        until("taken off on the button's release", () -> drone().getInt("flight") == 3);
        // With 0x80 as the middle, byte 6 at 0x80 gives control(3) == 0, while 0xC0, 0xA0 and 0x40
        // move the other three channels.
        Plugs.report(report(0, 0, 0xC0, 0xA0, 0x40, 0x80));
        until("the dongle's sticks reach the drone", () -> control(0) > 0 && control(1) < 0 && control(2) < 0 && control(3) == 0);
        // Byte 2's 0x04, pressed and then released, stops the drone.
        Plugs.report(report(0, 0x04, 0x80, 0x80, 0x80, 0x80));
        Plugs.report(report(0, 0, 0x80, 0x80, 0x80, 0x80));
        until("stopped", () -> drone().getInt("flight") == 1);
    }

    @Test
    public void sticksMixAndScaleBySettings() throws Exception {
        speed.flightYaw = 50;
        speed.flightUpDown = 100;
        speed.flightLeftRight = 80;
        speed.flightFrontRear = 60;
        GamepadController pad = GamepadController.getInstance();
        // The result order is yaw, throttle, roll, pitch, each scaled by its speed percentage: x
        // 150 is clamped to 100, then 100 times 50% gives 50; y -30 is negated to 30 at 100%;
        // right x 20 times 80% gives 16; right y 60 times 60% is 36, negated to -36.
        pad.setLeftPos(150, -30);  // mode 1: left is yaw and throttle, clamped to 100
        pad.setRightPos(20, 60);
        pad.sendControl();
        until("mode 1", () -> drone().getJSONArray("control").toString().equals("[50,30,16,-36]"));

        SettingController.getInstance().getControl().flightControlMode = 0;  // left y is pitch, right y throttle
        // In mode 0, left x 10 times 50% gives yaw 5; right y 40, negated, gives throttle -40;
        // right x -30 times 80% gives -24; left y 20 times 60% gives 12, negated to -12.
        pad.setLeftPos(10, 20);
        pad.setRightPos(-30, 40);
        pad.sendControl();
        until("mode 0", () -> drone().getJSONArray("control").toString().equals("[5,-40,-24,-12]"));
    }

    @Test
    public void dongleReportsDecode() throws Exception {
        List<String> calls = new ArrayList<>();
        CC2531SerialController serial = CC2531SerialController.getInstance();
        // The listener records each callback by name, so both the order and the count of button
        // actions can be checked.
        serial.setPetroneSerialListener(new SerialControllerListener() {
            public void sendEmStopSerial() { calls.add("stop"); }
            public void sendPhotoSerial() { calls.add("photo"); }
            public void sendRecordSerial() { calls.add("record"); }
            public void sendTakeoffSerial() { calls.add("takeoff"); }
        });
        dongle = Plugs.plugUsb(false);
        until("dongle open", serial::isConnected);
        Plugs.report(report(0, 0, 0xC0, 0xA0, 0x40, 0x90));  // mode 1: roll, yaw, throttle, pitch
        // Each stick byte has 128 taken off. In mode 1, roll is minus byte 3 (0xC0 gives -64), yaw
        // is byte 4 (32), throttle is minus byte 5 (64) and pitch is byte 6 (16).
        until("sticks", () -> Arrays.asList(-64, 32, 64, 16).equals(Arrays.asList(serial.getRoll(), serial.getYaw(), serial.getThrottle(), serial.getPitch())));
        SettingController.getInstance().getControl().flightControlMode = 0;  // bytes 5 and 6 swap: pitch, throttle
        // Byte 1's 0x06 and byte 2's 0x08 are pressed together with new stick values; in mode 0
        // pitch becomes minus byte 5 and throttle byte 6.
        Plugs.report(report(0x06, 0x08, 0xC0, 0xA0, 0x40, 0x90));
        until("sticks, mode 0", () -> serial.getPitch() == -(0x40 - 128) && serial.getThrottle() == 0x90 - 128);
        Plugs.report(report(0x06, 0x08, 0x80, 0x80, 0x80, 0x80));  // still held: nothing fires
        Plugs.report(report(0, 0x04, 0x80, 0x80, 0x80, 0x80));     // released; stop pressed
        Plugs.report(report(0, 0, 0x80, 0x80, 0x80, 0x80));
        // The release of byte 1's 0x06 gives record and photo, the release of byte 2's 0x08 gives
        // takeoff, and the later release of 0x04 gives stop: four calls, each once.
        until("each button fires once, on release", () -> calls.size() == 4);
        assertEquals(Arrays.asList("record", "photo", "takeoff", "stop"), calls);
        // The listener is cleared, so the singleton stops calling into this test's list.
        serial.setPetroneSerialListener(null);
    }

    private SoloActivity open() {
        // The controller is kept in the solo field so tearDown can close this screen.
        solo = Robolectric.buildActivity(SoloActivity.class).setup();
        return solo.get();
    }

    /**
     * Sends key down and then key up from the given device, a full press as the app receives one.
     */
    static void press(Activity activity, InputDevice device, int keyCode) {
        activity.dispatchKeyEvent(Plugs.key(device, KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(Plugs.key(device, KeyEvent.ACTION_UP, keyCode));
    }

    /** A 12-byte dongle report: buttons in bytes 1 and 2, the four stick bytes 3 to 6 (0x80 is the middle). */
    private static byte[] report(int b1, int b2, int s3, int s4, int s5, int s6) {
        // Bytes 0 and 7 to 11 always stay zero.
        return new byte[] {0, (byte) b1, (byte) b2, (byte) s3, (byte) s4, (byte) s5, (byte) s6, 0, 0, 0, 0, 0};
    }
}
