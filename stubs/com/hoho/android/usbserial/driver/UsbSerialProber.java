// Stand-in for the usb-serial-for-android prober, which no registry here serves: finds the
// attached USB devices that carry a CDC-ACM data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** One driver per attached serial device; an empty list when there is none. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (CdcAcmSerialDriver.dataInterface(device) != null) drivers.add(new CdcAcmSerialDriver(device));
        }
        return drivers;
    }
}
