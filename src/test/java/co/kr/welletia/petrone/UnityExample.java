/*
 * Drives the Unity game's side of the app from start to finish and prints each step. First comes a
 * BLE session with the drone through Bridge, covering startup, scan, connect, subscribe, write,
 * read and disconnect. Then comes a serial session with the dongle through SerialConnector. say
 * echoes each call before it runs, so the console shows a call and then the messages the game
 * received for it. The steps must keep this order, because every bridge call after the connect
 * names the address and characteristics that the scan and connect made known.
 */
package co.kr.welletia.petrone;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.kr.welletia.ublebridge.Bridge;

/**
 * Host-side example (not a test): does the Unity game's part. It starts UnityPlayerActivity and calls the BLE
 * bridge and SerialConnector as the game does, while a drone is played through Robolectric's Bluetooth shadows
 * (its answers come from the drone stand-in) and the CC2531 dongle through its USB shadows. The UnityPlayer
 * stand-in prints every message that comes back to the game. Run it with
 * {@code mvn -q -B test -Dtest=UnityExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void game() throws Exception {
        Host.setUp();
        StandIns.start();
        String address = "C3:20:DF:00:00:01", service = Bridge.PETRONE_CONTROL_SERVICE;
        String notify = BleDrone.NOTIFY.toString(), write = BleDrone.WRITE.toString();

        say("start UnityPlayerActivity");
        // setup() takes the activity through create, start and resume; the next line shows which
        // activity UnityPlayer now holds as current.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("UnityPlayer.currentActivity is " + UnityPlayer.currentActivity.getClass().getName());

        Bridge bridge = new Bridge();
        say("bridge.setContext(activity); bridge.startup(\"BleBridge\")");
        bridge.setContext(activity);
        bridge.startup("BleBridge");
        say("bridge.scanForPeripheralsWithServiceUUIDs(\"" + service + "\", true)   [the drone advertises at -58 dBm]");
        bridge.scanForPeripheralsWithServiceUUIDs(service, true);
        // The drone starts advertising only after the scan has begun, so the bridge sees it as a
        // new result of that scan.
        BleDrone.advertise(address, "PETRONE 0001", -58);
        say("bridge.connectToPeripheralWithIdentifier(\"" + address + "\")");
        bridge.connectToPeripheralWithIdentifier(address);
        // Gives the connect 1.5 s to complete before the subscribe, write and read that use its
        // characteristics.
        MainScreen.run(1500);
        say("bridge.subscribeToCharacteristicWithIdentifiers(address, service, \"" + notify + "\", false)");
        bridge.subscribeToCharacteristicWithIdentifiers(address, service, notify, false);
        say("bridge.writeCharacteristicWithIdentifiers(address, service, \"" + write + "\", {0x11, 0x31})   [request the state]");
        // The second byte, 0x31, comes back as the first byte of the state the drone notifies, as
        // UnityGameTest checks for the same sequence.
        bridge.writeCharacteristicWithIdentifiers(address, service, write, new byte[] {0x11, 0x31});
        MainScreen.run(100);
        say("bridge.readCharacteristicWithIdentifiers(address, service, \"" + notify + "\")");
        bridge.readCharacteristicWithIdentifiers(address, service, notify);
        say("bridge.disconnectFromPeripheralWithIdentifier(address)");
        bridge.disconnectFromPeripheralWithIdentifier(address);

        // The dongle is plugged in before the connector is built, so checkAvailable finds it.
        Dongle.plugIn(activity);
        SerialConnector serial = new SerialConnector(activity, "SerialDriver");
        say("serial = new SerialConnector(activity, \"SerialDriver\"); serial.checkAvailable()   [dongle 0451:16B1 plugged in]");
        System.out.println("checkAvailable() = " + serial.checkAvailable());
        say("serial.initialize()   [then the dongle sends the report 01 00 08 80 80 ff 80 00 00 00 00 00]");
        serial.initialize();
        Dongle.report(serial, new byte[] {1, 0, 8, -128, -128, -1, -128, 0, 0, 0, 0, 0});
        Thread.sleep(1100); // the shadow's pipe wakes its reader within a second
        say("serial.sendCommand(\"S1\")");
        serial.sendCommand("S1");
        System.out.println("the dongle received: " + new String(Dongle.received(serial), "US-ASCII"));
        serial.finalize();
    }

    private static void say(String call) {
        System.out.println("> " + call);
    }
}
