/*
 * Simulates a BLE drone for Robolectric tests. advertise creates a device whose GATT connection
 * interceptor is accept. accept builds the GATT service, puts a Relay callback in front of the
 * app's own callback, opens a TCP link to the relay host, and starts a reader thread for that
 * link. The reader thread turns incoming frames into DF01 notifications posted on the main looper.
 * Writes on DF02 are recorded in written and forwarded as one length byte plus the value, and
 * answers come back in the same framing. The static relays set holds every open link so closeAll
 * can drop them, while unplug, outOfRange and wifi drive the failure cases.
 */
package co.kr.welletia.petrone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the drone over Bluetooth LE through Robolectric's Bluetooth shadows, for the start runner and the tests:
 * it advertises under a name with a signal, accepts the GATT link the app opens (service DF00: DF01 read/notify,
 * DF02 write), relays each write on DF02 to the drone stand-in's BLE relay (stubs/server/drone.js, TCP 23001 on
 * the host petrone.drone, frames [n][value]) and hands each answer to the app as a DF01 notification on the main
 * looper, once the app has subscribed.
 */
public final class BleDrone {

    /**
     * The app's GATT client looks for these UUIDs; accept builds the service from them, and Relay
     * matches each write against WRITE.
     */
    static final UUID SERVICE = UUID.fromString("C320DF00-7891-11E5-8BCF-FEFF819CDC9F");
    static final UUID NOTIFY = UUID.fromString("C320DF01-7891-11E5-8BCF-FEFF819CDC9F");
    static final UUID WRITE = UUID.fromString("C320DF02-7891-11E5-8BCF-FEFF819CDC9F");
    /**
     * This is the standard Client Characteristic Configuration descriptor. answers reads its value
     * to tell whether the app has turned DF01 notifications on.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Relay links of every drone, closed when a new app process starts (Host.setUp). */
    private static final Set<Socket> relays = ConcurrentHashMap.newKeySet();

    final BluetoothDevice device;
    /** Every value the app wrote on DF02, in order. */
    final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * Connection events and notifications are posted here, so they reach the app on the main
     * looper in the order they were posted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * unplug clears this and nothing sets it again. While it is false, accept ignores connection
     * attempts, so the app never gets a connection.
     */
    private boolean on = true;
    /**
     * accept sets these for the latest link. A later connect replaces them, and answers then drops
     * frames from any link that is no longer relay.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private Socket relay;

    private BleDrone(String address, String name) {
        // From now on, connectGatt on this device calls accept with the app's new BluetoothGatt.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A drone named name advertises with the signal rssi (dBm): a scan under way sees it now, later scans too. */
    public static BleDrone advertise(String name, int rssi) {
        // Derives the address from the name's hash, so advertising the same name again gives the
        // same address. A hash of 0x12345678 gives D0:0E:12:34:56:78: shifts bind tighter than &,
        // and >>> reads each byte unsigned. Two names with equal hashes share an address.
        int h = name.hashCode();
        return advertise(String.format("D0:0E:%02X:%02X:%02X:%02X", h >>> 24, h >>> 16 & 0xff, h >>> 8 & 0xff, h & 0xff), name, rssi);
    }

    /** The same with this address; scans started with startLeScan (the Unity bridge's) see it too. */
    static BleDrone advertise(String address, String name, int rssi) {
        BleDrone drone = new BleDrone(address, name);
        // Storing the result in the shadow scanner is what lets scans started later find the
        // drone. The loops below reach only the scans already running.
        ScanResult result = new ScanResult(drone.device, null, rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Walks a copy of the legacy callback list, so a callback that stops its scan while being
        // called does not change the list under the loop. The scan record passed is empty.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(drone.device, rssi, new byte[0]);
        return drone;
    }

    /** The drone is switched off: its link drops, and it takes no new one. */
    public void unplug() {
        on = false;
        // Closing the relay ends the reader thread's stream. close accepts null, which covers the
        // case where no link was ever made.
        close(relay);
        // Only a drone the app has connected to has a gatt to report the drop on. Before that,
        // unplugging just makes accept refuse later links.
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The drone goes out of range: the app's link times out (GATT status 8). */
    void outOfRange() {
        // Calls the app's own callback directly, skipping Relay and the shadow. It needs an
        // earlier accept to have set app and gatt.
        app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Switches the drone stand-in's Wi-Fi on or off (off: its port 23000 closes and its links drop). */
    public static void wifi(boolean on) {
        try {
            // Sends an HTTP request to the host named by the petrone.drone property. Any status
            // other than 200, and any I/O failure, becomes an IllegalStateException, so the
            // calling test stops at once.
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("petrone.drone")
                    + "/debug/power?on=" + (on ? 1 : 0)).openConnection();
            if (http.getResponseCode() != 200) throw new IllegalStateException("drone stand-in: " + http.getResponseCode());
            http.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("drone stand-in not reachable", e);
        }
    }

    /** The app's GATT client is being made: the drone offers its service and connects once the app holds it. */
    private void accept(BluetoothGatt gatt) {
        // An unplugged drone never answers, so the app's connect attempt is left to run out on its
        // own.
        if (!on) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // DF01 carries the CCCD so the app can enable notifications by writing to it.
        // allowCharacteristicNotification then makes the shadow accept the app's notification
        // request on DF01.
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        this.gatt = gatt;
        // The app's callback is saved before Relay replaces it, so Relay can pass every event on
        // and still see each DF02 write.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        try {
            // If the relay connection fails, the exception is thrown from inside the app's connect
            // call, so it surfaces as a test error instead of a silent timeout.
            relay = new Socket(System.getProperty("petrone.drone"), 23001);
        } catch (IOException e) {
            throw new IllegalStateException("drone stand-in not reachable on its BLE relay port", e);
        }
        relays.add(relay);
        // The reader thread keeps its own reference to the link, so answers can later tell whether
        // that link is still the current one.
        Socket link = relay;
        new Thread(() -> answers(link), "ble drone " + device.getName()).start();
        // Posted instead of called at once, so the connection is reported only after connectGatt
        // has returned and the app holds its BluetoothGatt.
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** Reads the stand-in's answer frames and notifies each on DF01 while the app is subscribed. */
    private void answers(Socket link) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            // Each frame is one unsigned length byte n (0 to 255) followed by n bytes; for
            // example, [3, 1, 2, 3] yields the value [1, 2, 3]. read returns -1 at a clean end of
            // stream, which ends the loop. An end in the middle of a frame makes readFully throw,
            // which lands in the catch.
            for (int n; (n = in.read()) >= 0; ) {
                byte[] value = new byte[n];
                in.readFully(value);
                main.post(() -> {
                    // The check runs on the main thread when the post executes. Frames from a
                    // replaced link, and frames that arrive before the app has written
                    // ENABLE_NOTIFICATION_VALUE to the descriptor, are dropped, not queued.
                    if (link == relay && Arrays.equals(notify.getDescriptor(CONFIG).getValue(),
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // The value is set on the characteristic as well as passed to the
                        // callback, so the app sees the same bytes whether it reads the argument
                        // or the characteristic.
                        notify.setValue(value);
                        app.onCharacteristicChanged(gatt, notify, value);
                    }
                });
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    /** Drones of an earlier app process are gone. */
    static void closeAll() {
        // close removes sockets from the set during this loop. That is allowed because the
        // concurrent key set's iterator is weakly consistent.
        for (Socket s : relays) close(s);
    }

    private static void close(Socket s) {
        if (s == null) return;
        relays.remove(s);
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The app's GATT callback as the drone sees it: writes on DF02 go to the relay, everything reaches the app. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /**
         * Both read overloads are forwarded, so the app receives whichever form it implements.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The characteristic holds the value the app set before writing. A clone goes to
            // written, so later changes to the characteristic leave the record intact.
            byte[] value = c.getValue();
            if (c.getUuid().equals(WRITE)) written.add(value.clone());
            // Only DF02 writes reach the relay, framed as a single length byte followed by the
            // bytes.
            if (c.getUuid().equals(WRITE) && relay != null) {
                try {
                    OutputStream out = relay.getOutputStream();
                    // Locking the stream keeps a length byte and its bytes together if writes come
                    // from more than one thread. write(int) sends only the low 8 bits of the
                    // length.
                    synchronized (out) {
                        out.write(value.length);
                        out.write(value);
                    }
                } catch (IOException e) {
                    // the drone is off: the write is lost
                }
            }
            // The app's write callback always runs with the status the shadow gave, whether or not
            // the relay took the bytes.
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
