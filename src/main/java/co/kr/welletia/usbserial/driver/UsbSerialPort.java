/*
 * The calls a caller makes on one port: open on a connection, read and write bytes, set line
 * parameters and control lines, then close. CommonUsbSerialPort implements the connection, read
 * and write parts for both drivers; each driver fills in the line settings.
 */
package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}. It is opened on a connection from
 * UsbManager.openDevice and closed with close(), which also closes that connection.
 */
public interface UsbSerialPort {

    /**
     * Matches the encoding CdcAcmSerialDriver expects: any value but 2 is sent as one stop bit.
     */
    public static final int STOPBITS_1 = 1;

    /**
     * Sent unchanged as the CDC parity byte by CdcAcmSerialDriver.
     */
    public static final int PARITY_NONE = 0;

    public UsbSerialDriver getDriver();

    /**
     * In CommonUsbSerialPort a second open without close throws, and a failed open leaves the port
     * closed.
     */
    public void open(UsbDeviceConnection connection) throws IOException;

    public void close() throws IOException;

    /**
     * Waits up to timeoutMillis for one transfer from the device and copies it to the start of
     * dest.
     *
     * @return the number of bytes read, 0 when nothing came in time
     */
    public int read(final byte[] dest, final int timeoutMillis) throws IOException;

    /**
     * Sends the first length bytes of src.
     *
     * @return the number of bytes written
     */
    public int write(final byte[] src, final int length) throws IOException;

    /**
     * Only meaningful after open for the CDC port, which sends a control request; the pad port
     * ignores every argument.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    public void setDTR(boolean value) throws IOException;

    public void setRTS(boolean value) throws IOException;
}
