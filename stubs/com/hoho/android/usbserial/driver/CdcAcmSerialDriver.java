// Stand-in for the usb-serial-for-android CDC-ACM driver, which no registry here serves: a small
// CDC-ACM serial port over android.hardware.usb (claims the data interface, sets the line coding
// on the control interface, reads the bulk IN endpoint through a queued UsbRequest).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /** The device's first interface of the given class, or null. */
    static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) return device.getInterface(i);
        }
        return null;
    }

    static UsbInterface dataInterface(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private int controlIndex;
        private UsbRequest request;
        private ByteBuffer readBuffer;
        private boolean queued;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            dataInterface = dataInterface(device);
            UsbInterface control = findInterface(device, UsbConstants.USB_CLASS_COMM);
            // Without a control interface the line coding goes to the data interface.
            controlIndex = (control != null ? control : dataInterface).getId();
            UsbEndpoint in = null;
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            }
            if (in == null) throw new IOException("No bulk IN endpoint");
            if (!connection.claimInterface(dataInterface, true)) throw new IOException("Could not claim the data interface");
            request = new UsbRequest();
            if (!request.initialize(connection, in)) throw new IOException("Could not initialize the read request");
            readBuffer = ByteBuffer.allocate(in.getMaxPacketSize());
            queued = false;
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Neither the baud rate nor the data bits are checked in this stub, while the
            // library's CDC-ACM driver throws IllegalArgumentException for a baud rate of zero or
            // less.
            byte stopBitsCode = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Setting the line coding failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Port not open");
            // A request still queued from a read that timed out is waited for again, not queued twice.
            if (!queued) {
                readBuffer.clear();
                if (!request.queue(readBuffer)) throw new IOException("Connection lost");
                queued = true;
            }
            UsbRequest done;
            try {
                done = connection.requestWait(timeoutMillis);
            } catch (TimeoutException e) {
                return 0;
            }
            queued = false;
            if (done != request) throw new IOException("Connection lost");
            int count = Math.min(readBuffer.position(), dest.length);
            readBuffer.flip();
            readBuffer.get(dest, 0, count);
            return count;
        }

        @Override
        public synchronized void close() throws IOException {
            // Closing a port that is not open returns quietly in this stub, while the library's
            // ports throw IOException.
            if (connection == null) return;
            if (queued) request.cancel();
            request.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }
    }
}
