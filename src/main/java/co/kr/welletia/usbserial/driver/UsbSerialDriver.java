package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Callers take getPorts().get(0), so they depend on the at-least-one-port rule.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this port.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports for this device. This list must have at least
     * one entry.
     *
     * @return an array of the available ports
     */
    public List<UsbSerialPort> getPorts();

}
