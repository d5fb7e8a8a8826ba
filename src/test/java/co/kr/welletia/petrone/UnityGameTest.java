package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.kr.welletia.ublebridge.Bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The classes the Unity game calls, called as the game calls them; the messages the game receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameTest {

    /**
     * Collects everything printed during a test and is never cleared, so messages() always returns
     * the whole test's history in order.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private Activity activity;

    @Before
    public void start() {
        Host.setUp();
        console = System.out;
        // Autoflush is on, so each message reaches the buffer as soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    /** The messages the UnityPlayer stand-in printed, as "object.method message". */
    private List<String> messages() {
        List<String> list = new ArrayList<>();
        // Splitting on the marker leaves an empty first piece when the output starts with it, and
        // that piece is skipped; substring drops the last character, which is the line end println
        // put after each message.
        for (String m : printed.toString().split("UnitySendMessage ")) if (!m.isEmpty()) list.add(m.substring(0, m.length() - 1));
        return list;
    }

    @Test
    public void unityActivityStartsFromTheManifest() throws Exception {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void bleBridgeScansConnectsDiscoversSubscribesWritesReadsAndDisconnects() throws Exception {
        StandIns.start();
        String address = "C3:20:DF:00:00:13", service = Bridge.PETRONE_CONTROL_SERVICE;
        String notify = BleDrone.NOTIFY.toString(), write = BleDrone.WRITE.toString();
        Bridge bridge = new Bridge();
        bridge.setContext(activity);
        bridge.startup("BleBridge");
        bridge.scanForPeripheralsWithServiceUUIDs(service, true);
        BleDrone.advertise(address, "PETRONE 0013", -58);
        bridge.connectToPeripheralWithIdentifier(address);
        MainScreen.run(2000);
        bridge.subscribeToCharacteristicWithIdentifiers(address, service, notify, false);
        bridge.writeCharacteristicWithIdentifiers(address, service, write, new byte[] {0x11, 0x31});
        MainScreen.run(100);
        bridge.readCharacteristicWithIdentifiers(address, service, notify);
        bridge.disconnectFromPeripheralWithIdentifier(address);

        // Index 8 is the first OnBluetoothData. It follows startup, state, discovery, two
        // characteristics, discovery complete, connect and the descriptor write. The text after
        // the last colon is the Base64 payload, which never contains a colon.
        String data = messages().get(8), value = data.substring(data.lastIndexOf(':') + 1);
        byte[] state = Base64.decode(value, Base64.DEFAULT);
        assertEquals(8, state.length);
        // 0x31 echoes the second byte written to the write characteristic.
        assertEquals(0x31, state[0]);
        // "12:PETRONE 0013" is the 12-character name, and "3:-58" is the advertised signal
        // strength as 3 characters of text.
        String a = "17:" + address, s = "36:" + service, n = "36:" + notify, drone0013 = "12:PETRONE 0013";
        assertEquals(Arrays.asList(
                "BleBridge.OnStartup Active",
                "BleBridge.OnStateUpdate Powered On",
                "BleBridge.OnDiscoveredPeripheral " + a + drone0013 + "3:-58",
                "BleBridge.OnDiscoveredCharacteristic " + a + s + n,
                "BleBridge.OnDiscoveredCharacteristic " + a + s + "36:" + write,
                "BleBridge.OnDiscoveredComplete " + a,
                "BleBridge.OnConnectedPeripheral " + a + drone0013 + "3:-70",
                "BleBridge.OnDidWriteDescriptor " + a + n + "36:00002902-0000-1000-8000-00805f9b34fb",
                "BleBridge.OnBluetoothData " + a + n + value.length() + ":" + value,
                "BleBridge.OnBluetoothData " + a + n + value.length() + ":" + value,
                "BleBridge.OnDisconnectedPeripheral " + a + drone0013 + "3:-70"), messages());
    }

    /** The game unsubscribes with an id it was not given, then the drone goes out of range: the bridge lets the link go and says so. */
    @Test
    public void bleBridgeLetsGoOfALinkThatTimesOut() throws Exception {
        StandIns.start();
        String address = "C3:20:DF:00:00:14";
        Bridge bridge = new Bridge();
        bridge.setContext(activity);
        bridge.startup("BleBridge");
        bridge.scanForPeripheralsWithServiceUUIDs(Bridge.PETRONE_CONTROL_SERVICE, true);
        BleDrone drone = BleDrone.advertise(address, "PETRONE 0014", -58);
        bridge.connectToPeripheralWithIdentifier(address);
        MainScreen.run(2000);
        // isEnabled gives 1 while the link is up and 0 once the bridge has let it go.
        assertEquals(1, bridge.isEnabled());
        bridge.unSubscribeFromCharacteristicWithIdentifiers(address, Bridge.PETRONE_CONTROL_SERVICE, BleDrone.NOTIFY.toString().toUpperCase());
        drone.outOfRange();
        assertEquals(0, bridge.isEnabled());
        assertTrue(messages().get(messages().size() - 1).startsWith("BleBridge.OnDisconnectedPeripheral "));
    }

    @Test
    public void serialConnectorFindsTheDongleForwardsReportsAndSendsCommands() throws Exception {
        Dongle.plugIn(activity);
        SerialConnector serial = new SerialConnector(activity, "SerialDriver");
        assertTrue(serial.checkAvailable());
        serial.initialize();
        Dongle.report(serial, new byte[] {1, 0, 8, -128, -128, -1, -128, 0, 0, 0, 0, 0});
        // Polls up to 100 times at 30 ms, about 3 s, for the report to travel from the connector's
        // reader to the game.
        for (int i = 0; i < 100 && messages().isEmpty(); i++) Thread.sleep(30);
        serial.sendCommand("S1");
        assertArrayEquals("S1".getBytes(), Dongle.received(serial));
        serial.finalize();
        // The report arrives as a count, 12, followed by each byte as signed decimal text with its
        // own length prefix. So the first byte gives "1:1" and each -128 gives "4:-128".
        assertEquals(Arrays.asList("SerialDriver.ReceiveSerialData 12:1:11:01:84:-1284:-1282:-14:-1281:01:01:01:01:0"), messages());
    }
}
