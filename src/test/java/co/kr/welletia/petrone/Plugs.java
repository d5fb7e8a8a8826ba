/*
 * Static helpers that produce device input as Android would report it to the app under
 * Robolectric. Input devices are announced through InputManagerGlobal's change callback and
 * registered with the InputManager shadow. The events made for them carry that device on their
 * shadow, so getDevice() returns it. sensors() must run before tilt(), which reads both sensors
 * back from SensorManager. USB devices are added to the UsbManager shadow and announced with the
 * attach broadcast; report() writes into the connection the app's serial controller opened, so the
 * app must have handled the attach first.
 */
package co.kr.welletia.petrone;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import co.kr.welletia.common.controller.CC2531SerialController;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the user does with the phone's own sensors and the devices plugged into it, played through Robolectric's
 * shadows as Android would report it: a gamepad or keyboard (InputManager tells its listeners, keys and sticks come
 * as events from that device), the phone's tilt (accelerometer and compass readings), and a USB device on the OTG
 * port (the CC2531 dongle or a wired Xbox 360 pad: the attach broadcast, then reports on its IN endpoint).
 * Shared by the start runner and the tests.
 */
final class Plugs {

    /** Vendor ids the play screens tell apart (Microsoft, Sony) and one they don't. */
    static final int XBOX = 0x045E, SONY = 0x054C, OTHER = 0x2DC8;

    /**
     * Each connected input device takes the next id from 100 upward. The counter is static, so ids
     * keep rising across calls in one JVM and no two devices share an id.
     */
    private static int nextId = 100;

    private Plugs() {
    }

    /** The phone has an accelerometer and a compass. */
    static void sensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are registered with the shadow so that getDefaultSensor finds them in tilt.
        // Without this call, tilt gets null sensors.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * The phone held still, turned x degrees about its own x axis and y degrees about its y axis (Android's pitch
     * and roll): one accelerometer and one compass reading to whoever listens.
     */
    static void tilt(float x, float y) {
        double pitch = Math.toRadians(x), roll = Math.toRadians(y), g = SensorManager.GRAVITY_EARTH;
        // This is gravity in the phone's frame. Held flat, (0, 0) gives about (0, 0, 9.81); x = 90
        // gives about (0, -9.81, 0); y = 90 gives about (-9.81, 0, 0).
        float[] gravity = {(float) (-g * Math.cos(pitch) * Math.sin(roll)), (float) (-g * Math.sin(pitch)),
                (float) (g * Math.cos(pitch) * Math.cos(roll))};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
        // The compass reading is the same on every call; only the accelerometer reading changes
        // with the angles.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {0, 22, -40}).build(), compass);
    }

    /** A gamepad of that vendor connects (Bluetooth or USB); Android tells the registered listeners. */
    static InputDevice gamepad(int vendor) {
        // The name carries the vendor in hex, so XBOX gives "Gamepad 45e".
        return connect("Gamepad " + Integer.toHexString(vendor), vendor,
                InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
    }

    /** A full keyboard connects. */
    static InputDevice keyboard() {
        return connect("Keyboard", 0x046D, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    }

    private static InputDevice connect(String name, int vendor, int sources, int keyboardType) {
        InputDevice device = new InputDevice.Builder().setId(nextId++).setGeneration(1).setName(name).setVendorId(vendor)
                .setProductId(1).setSources(sources).setKeyboardType(keyboardType).setExternal(true).build();
        InputManagerGlobal global = InputManagerGlobal.getInstance();
        // changed holds an (id, generation) pair for every known device, with the new device's
        // pair added at the end. With one known device of id 3 and generation 1, it is {3, 1, 100,
        // 1}.
        int[] ids = global.getInputDeviceIds(), changed = new int[ids.length * 2 + 2];
        for (int i = 0; i < ids.length; i++) {
            changed[i * 2] = ids[i];
            changed[i * 2 + 1] = global.getInputDevice(ids[i]).getGeneration();
        }
        changed[ids.length * 2] = device.getId();
        changed[ids.length * 2 + 1] = device.getGeneration();
        // What the input system calls when its device list changes: it posts "added" to each listener.
        ReflectionHelpers.callInstanceMethod(global, "onInputDevicesChanged", ClassParameter.from(int[].class, changed));
        // The device is also added to the InputManager shadow, so looking it up through
        // InputManager finds it.
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    /** A key press (down or up) from that device. */
    static KeyEvent key(InputDevice device, int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // The event's source is gamepad when the device supports it and keyboard otherwise. It
        // carries the device's id, with repeat count and meta state 0.
        return from(device, new KeyEvent(now, now, action, keyCode, 0, 0, device.getId(), 0, 0,
                device.supportsSource(InputDevice.SOURCE_GAMEPAD) ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD));
    }

    /** Robolectric answers InputEvent.getDevice() from the event's shadow, not from the device id. */
    private static <T extends InputEvent> T from(InputDevice device, T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }

    /**
     * The pad's sticks at these positions (-1 to 1 each, y down): left on X/Y, right on RX/RY for an Xbox pad and
     * on Z/RZ for the others, as Android maps them.
     */
    static MotionEvent sticks(InputDevice device, float lx, float ly, float rx, float ry) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        // The event has a single pointer whose tool type is unknown.
        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, lx);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, ly);
        // The vendor decides the right stick's axes: XBOX uses RX/RY, and every other vendor,
        // OTHER included, uses Z/RZ.
        coords[0].setAxisValue(device.getVendorId() == XBOX ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z, rx);
        coords[0].setAxisValue(device.getVendorId() == XBOX ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ, ry);
        long now = SystemClock.uptimeMillis();
        // The event is an ACTION_MOVE with precision 1 on both axes, the device's id and the
        // joystick source.
        return from(device, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, device.getId(), 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    /**
     * Plugs the CC2531 dongle (as {@link Dongle} builds it) or a wired Xbox 360 pad (045E:028E: 20-byte reports on
     * an interrupt IN endpoint) into the phone, with the app allowed to use it, and sends the attach broadcast.
     */
    static UsbDevice plugUsb(boolean xbox) {
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (xbox) {
            // Interface 0 is vendor-specific. Its endpoint 0x81 is IN and 0x01 is OUT, since bit 7
            // of a USB endpoint address marks IN, and both are interrupt endpoints with 20-byte
            // packets.
            UsbInterface pad = new UsbInterface(0, 0, "Xbox 360 pad", UsbConstants.USB_CLASS_VENDOR_SPEC, 0x5D, 1);
            pad.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 20, 4),
                    new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 20, 8)});
            UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
            config.setInterfaces(new Parcelable[] {pad});
            // The last argument, true, adds the device as one the app already has permission to
            // use.
            shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/003", 0x045E, 0x028E, 0xFF, 0xFF, 0xFF,
                    "Microsoft", "Controller", "1.14", new UsbConfiguration[] {config}, "0002",
                    false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        } else {
            Dongle.plugIn(app);
        }
        UsbDevice device = null;
        // The listed device is picked by vendor id. If several match, the last one wins; if none
        // matches, device stays null and the broadcast carries null.
        for (UsbDevice d : usb.getDeviceList().values()) if (d.getVendorId() == (xbox ? 0x045E : 0x0451)) device = d;
        // The attach broadcast is sent after the device is listed, so a receiver that looks it up
        // in UsbManager finds it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Pulls the USB device out again. */
    static void unplugUsb(UsbDevice device) {
        Context app = RuntimeEnvironment.getApplication();
        // The device is removed before the detach broadcast, so receivers already see it gone.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The plugged USB device sends one report on its IN endpoint, to the port that the app opened. */
    static void report(byte[] report) {
        // The app's open port is read by reflection, which needs CC2531SerialController to have
        // opened the port.
        Object port = ReflectionHelpers.getField(CC2531SerialController.getInstance(), "mPort");
        UsbDeviceConnection connection = ReflectionHelpers.getField(port, "mConnection");
        // The bytes are queued as incoming data for the app's next read on that connection.
        shadowOf(connection).writeIncomingData(report);
    }
}
