/*
 * Maps attached USB devices to this package's drivers by their exact vendor and product id pair.
 * Anything else is skipped.
 */
package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that have a driver here, by vendor and product id.
 */
public class UsbSerialProber {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final UsbSerialProber sDefaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return sDefaultProber;
    }

    /**
     * One driver per attached device that is a TI CC2531 dongle (0x0451/0x16B1, CDC ACM) or a
     * wired Xbox 360 pad (0x045E/0x028E).
     */
    public List<UsbSerialDriver> findAllDrivers(final UsbManager usbManager) {
        // Each call builds new driver and port objects, so ports from an earlier call are
        // different objects. The list is empty when nothing matches.
        final List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x0451 && device.getProductId() == 0x16B1) {
                result.add(new CdcAcmSerialDriver(device));
            } else if (device.getVendorId() == 0x045E && device.getProductId() == 0x028E) {
                result.add(new XBox360Driver(device));
            }
        }
        return result;
    }
}
