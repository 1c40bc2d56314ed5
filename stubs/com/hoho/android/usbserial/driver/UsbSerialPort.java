// Stand-in for the usb-serial-for-android port interface, which no registry here serves: the
// members the project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    /** Claims the port's interfaces on an opened device connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Sets the line: baud rate, data bits, stop bits (1, 2, or 3 for 1.5) and parity (0 none, 1 odd, 2 even). */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads what arrived into dest within the timeout in milliseconds: the byte count, 0 if none. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;
}
