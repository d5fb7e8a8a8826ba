/*
 * Holds the connection and endpoints that the drivers' ports share. open scans every interface for
 * the first IN and first OUT endpoint of the subclass's transfer type, and claims each interface
 * that gave one. It then sets up a single read request and only then records the connection. read
 * queues that one request and waits on the connection, while write goes straight through
 * bulkTransfer. close ends both, and the port can then be opened again.
 */
package co.kr.welletia.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Port over the first IN and the first OUT endpoint of the given transfer type on the device.
 * Reads go through one UsbRequest queued on the IN endpoint, writes through bulkTransfer on the
 * OUT endpoint.
 */
abstract class CommonUsbSerialPort implements UsbSerialPort {

    private static final int WRITE_TIMEOUT_MILLIS = 1000;

    private final UsbSerialDriver mDriver;
    private final int mEndpointType;

    /**
     * Null means closed. Subclasses use it for control transfers, so they must only be called
     * between open and close.
     */
    protected UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    private UsbRequest mReadRequest;

    CommonUsbSerialPort(UsbSerialDriver driver, int endpointType) {
        mDriver = driver;
        mEndpointType = endpointType;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        UsbDevice device = mDriver.getDevice();
        // Cleared on every open, so a reopen rescans rather than keeping endpoints from an earlier
        // device.
        mReadEndpoint = null;
        mWriteEndpoint = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            boolean used = false;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != mEndpointType) {
                    continue;
                }
                // Only the first endpoint per direction is kept. A later interface can still
                // supply the missing direction, so IN and OUT may come from different interfaces.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && mReadEndpoint == null) {
                    mReadEndpoint = endpoint;
                    used = true;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && mWriteEndpoint == null) {
                    mWriteEndpoint = endpoint;
                    used = true;
                }
            }
            // Passing true to claimInterface lets Android detach a kernel driver holding the
            // interface. Interfaces with no chosen endpoint are never claimed.
            if (used && !connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + i);
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            throw new IOException("No IN/OUT endpoint pair");
        }
        mReadRequest = new UsbRequest();
        if (!mReadRequest.initialize(connection, mReadEndpoint)) {
            throw new IOException("Could not set up the read request");
        }
        // Set last, so any exception above leaves the port closed and open can be called again.
        mConnection = connection;
    }

    @Override
    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("Already closed");
        }
        // Closing the request first ends a read that is still waiting on it.
        mReadRequest.close();
        mConnection.close();
        // Clearing the field lets open succeed again, and makes a second close throw.
        mConnection = null;
    }

    /**
     * One request of at most the endpoint's packet size: a device sends a short packet per
     * report.
     */
    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // Each read is capped at one packet. With a 4096-byte dest and a 64-byte max packet size,
        // at most 64 bytes land at the start of dest.
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, mReadEndpoint.getMaxPacketSize()));
        if (!mReadRequest.queue(buffer)) {
            throw new IOException("Read failed");
        }
        try {
            mConnection.requestWait(timeoutMillis);
        } catch (TimeoutException e) {
            // The request is cancelled and then waited for, so the single UsbRequest is free to be
            // queued again by the next read; a timeout reads as 0 bytes.
            mReadRequest.cancel();
            mConnection.requestWait();
            return 0;
        }
        // Once the request completes, the buffer position is the number of bytes received.
        return buffer.position();
    }

    @Override
    public int write(byte[] src, int length) throws IOException {
        // The OUT endpoint is used whatever its transfer type. The result may be fewer than length
        // bytes, and a negative result, including a 1 s timeout, becomes an IOException.
        int written = mConnection.bulkTransfer(mWriteEndpoint, src, length, WRITE_TIMEOUT_MILLIS);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        return written;
    }
}
