/*
 * Drives a CDC ACM device. Its single port moves data through CommonUsbSerialPort's bulk
 * endpoints, and setParameters, setDTR and setRTS go out as class control requests. Each port
 * object keeps the DTR and RTS levels last set, because one request carries both lines.
 */
package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * USB CDC ACM serial device, such as the TI CC2531 dongle (vendor 0x0451, product 0x16B1): data
 * on the bulk endpoints, line settings as class requests to the communication interface (0).
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * A host-to-device class request addressed to an interface. The interface number is the index
     * argument, 0 in sendAcmControlMessage.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice mDevice;
    /**
     * Built once in the constructor, so getPorts always returns the same port object.
     */
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort extends CommonUsbSerialPort {

        /**
         * Both start false. The device is not told until the first setDTR or setRTS.
         */
        private boolean mDtr = false;
        private boolean mRts = false;

        CdcAcmSerialPort() {
            super(CdcAcmSerialDriver.this, UsbConstants.USB_ENDPOINT_XFER_BULK);
        }

        /**
         * Uses the connection set by open, so it is only valid on an open port. A negative result
         * from controlTransfer, including a 5000 ms timeout, becomes an IOException.
         */
        private void sendAcmControlMessage(int request, int value, byte[] buf) throws IOException {
            int length = buf == null ? 0 : buf.length;
            if (mConnection.controlTransfer(USB_RT_ACM, request, value, 0, buf, length, 5000) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        /** stopBits is 1 or 2; parity 0 none, 1 odd, 2 even (the CDC line coding values). */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Seven bytes in line-coding order: the rate little-endian, then stop-bit code,
            // parity, data bits. For example, 115200 (0x0001C200) gives 00 C2 01 00, then 0, 0, 8
            // for 8N1. Any stopBits other than 2 is sent as 0, one stop bit.
            byte[] msg = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    (byte) (stopBits == 2 ? 2 : 0),
                    (byte) parity,
                    (byte) dataBits};
            sendAcmControlMessage(SET_LINE_CODING, 0, msg);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            mDtr = value;
            // Bit 0 is DTR and bit 1 is RTS. With RTS already true, setDTR(true) sends 3, and a
            // later setDTR(false) sends 2.
            sendAcmControlMessage(SET_CONTROL_LINE_STATE, (mDtr ? 0x1 : 0) | (mRts ? 0x2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            mRts = value;
            sendAcmControlMessage(SET_CONTROL_LINE_STATE, (mDtr ? 0x1 : 0) | (mRts ? 0x2 : 0), null);
        }
    }
}
