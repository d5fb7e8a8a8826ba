package co.kr.welletia.petrone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A drone as the Unity game's BLE bridge meets it, played through Robolectric's Bluetooth shadows: it advertises
 * to running LE scans, accepts a GATT connection with the DF00 service (DF01 read/notify, DF02 write), and relays
 * each value written on DF02 to the drone stand-in's BLE port (TCP 23001 on petrone.drone); the answer becomes
 * DF01's value and, when notifications are on, a DF01 notification.
 */
final class BridgeDrone {

    static final UUID SERVICE = UUID.fromString("c320df00-7891-11e5-8bcf-feff819cdc9f");
    static final UUID NOTIFY = UUID.fromString("c320df01-7891-11e5-8bcf-feff819cdc9f");
    static final UUID WRITE = UUID.fromString("c320df02-7891-11e5-8bcf-feff819cdc9f");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final BluetoothGattCharacteristic notify, write;
    private BluetoothGatt gatt;
    private byte[] relayed;

    /** Gives the phone Bluetooth LE, turned on, and makes the drone with this address and name. */
    BridgeDrone(String address, String name) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        Handler main = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            // The link comes up a moment after connectGatt returns, as on a phone.
            main.postDelayed(() -> shadowOf(g).notifyConnection(address), 100);
        });
    }

    /** Sends one advertisement with this signal strength to every LE scan that runs. */
    void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, rssi, new byte[0]);
    }

    /** Lets ms pass on the main looper and in real time, relaying each new DF02 write to the drone stand-in. */
    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (write.getValue() != null && write.getValue() != relayed) relay(relayed = write.getValue());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void relay(byte[] value) throws Exception {
        try (Socket socket = new Socket(System.getProperty("petrone.drone"), 23001)) {
            socket.setSoTimeout(300);
            OutputStream out = socket.getOutputStream();
            out.write(value.length);
            out.write(value);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readUnsignedByte()];
            in.readFully(answer);
            notify.setValue(answer);
            if (Arrays.equals(notify.getDescriptor(CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, answer);
        } catch (SocketTimeoutException e) {
            // the drone does not answer this packet
        }
    }
}
