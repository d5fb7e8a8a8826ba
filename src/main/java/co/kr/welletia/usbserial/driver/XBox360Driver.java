/*
 * Exposes a pad with no serial line as a port, reusing CommonUsbSerialPort with interrupt
 * endpoints instead of bulk. Each read is therefore bounded by the interrupt IN endpoint's packet
 * size.
 */
package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Wired Xbox 360 pad (vendor 0x045E, product 0x028E) read as a port: each read returns one
 * 20-byte input report from the interrupt IN endpoint. A pad has no line settings, so
 * setParameters, setDTR and setRTS change nothing.
 */
public class XBox360Driver implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public XBox360Driver(UsbDevice device) {
        mDevice = device;
        mPort = new XBox360Port();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class XBox360Port extends CommonUsbSerialPort {

        XBox360Port() {
            // Interrupt type makes open pick the pad's interrupt IN and OUT endpoints.
            super(XBox360Driver.this, UsbConstants.USB_ENDPOINT_XFER_INT);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        }

        @Override
        public void setDTR(boolean value) {
        }

        @Override
        public void setRTS(boolean value) {
        }
    }
}
