/*
 * Fakes a USB serial dongle through Robolectric's USB shadows. plugIn registers a two-interface
 * CDC device with UsbManager. Tests then push reports into, and read commands out of, the
 * connection the app's SerialConnector opened, which is reached by reflection. report and received
 * work only after the connector has opened its port.
 */
package co.kr.welletia.petrone;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The CC2531 USB dongle (TI, VID 0x0451 PID 0x16B1, CDC ACM) plugged into the phone through Robolectric's USB
 * shadows: 12-byte reports on its bulk IN endpoint, commands on its bulk OUT endpoint.
 */
final class Dongle {

    /** Plugs the dongle in, with the app allowed to use it. */
    static void plugIn(Context context) {
        // Interface 0 is the CDC communication interface with one interrupt endpoint. Address 0x82
        // has bit 7 set, which in USB marks an IN endpoint.
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 255)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // The data interface carries the traffic: bulk IN 0x84, with a 12-byte maximum packet,
        // carries reports, and bulk OUT 0x04 carries commands.
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 12, 0),
                new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[] {control, data});
        // The path given first is the device name, which UsbManager uses as the key in its device
        // list.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0451, 0x16B1, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Texas Instruments", "CC2531 USB Dongle", "1.0", new UsbConfiguration[] {config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** The dongle sends one report to the port that the connector opened. */
    static void report(SerialConnector connector, byte[] report) {
        // Queues the bytes as incoming data on the shadow connection, where the app's next read on
        // the bulk IN endpoint finds them.
        shadowOf(connection(connector)).writeIncomingData(report);
    }

    /** The bytes the dongle has been sent so far. */
    static byte[] received(SerialConnector connector) throws Exception {
        InputStream in = shadowOf(connection(connector)).getOutgoingDataStream();
        // Reads only as many bytes as available reports at this moment, so bytes sent after the
        // call wait for the next call.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    private static UsbDeviceConnection connection(SerialConnector connector) {
        // Reads the connector's private mPort and then that port's mConnection by field name. This
        // fails if the connector has not opened a port or if either field is renamed.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(connector, "mPort"), "mConnection");
    }
}
