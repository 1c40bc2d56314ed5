/*
 * Owns a single USB serial connection shared across the app and passes its bytes and events to
 * registered listeners. Device id and baud rate persist in the "usb_setting" preferences.
 * requestPermission or selectDevice registers a permission receiver once and calls connect, which
 * finds the stored device, opens it (asking the system for permission and retrying from the
 * receiver when needed), configures the first port and sets the connected flag. Setting connected
 * starts a ReadThread that polls the port and hands each chunk to every listener until the flag
 * drops through disconnect, a read error or a reconnect.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import edu.obbenia.multisense.release.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbSerialFragment extends Fragment {
    /**
     * Process-wide instance; the context given on first creation is kept for preferences, system
     * services and the receiver.
     */
    private static UsbSerialFragment instance = null;
    public interface UsbListener {
        void onData(byte[] data);
        void onError(int errorId);
        void onConnectionChanged(boolean connectionState);
    }
    private int baudRate;
    private int deviceId;
    private Context context;
    private UsbSerialPort port;
    /**
     * Volatile because the read thread polls it while other threads change it through
     * setConnectedState.
     */
    private volatile boolean connected = false;

    /**
     * Runs while connected is true; each pass reads up to 4 KB with a 200 ms timeout, so a cleared
     * flag is noticed once the current read returns.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            UsbSerialPort connection = port;
            if (connection == null) return;
            final int size = 4*1024;
            byte[] buffer = new byte[size];
            while (connected) {
                if (readThread == null) return;
                // A thrown read leaves nb at -1 and is treated like a lost connection; 0 means the
                // timeout passed with no data, and the loop polls again.
                int nb = -1;
                try {
                    nb = connection.read(buffer, 200);
                } catch (Exception ignored) {
                }
                if (nb>0) {
                    // Each chunk is copied to its exact length, so listeners may keep it while the
                    // buffer is reused.
                    final byte[] data = Arrays.copyOfRange(buffer, 0, nb);
                    // A failing listener is logged and the rest still receive the chunk.
                    for (UsbListener listener : listeners) try {
                        listener.onData(data);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                } else if (nb<0) { // connection lost: the port is closed as well
                    setConnectedState(false);
                    try { connection.close(); } catch (IOException e) { /* ignore */ }
                }
            }
        }
    }

    private ReadThread readThread;
    private BroadcastReceiver permissionReceiver;
    /**
     * Copy-on-write, so the read thread can iterate while listeners are added or removed from
     * other threads.
     */
    private List<UsbListener> listeners;
    /**
     * Last probe result, replaced by each listDevices and findDriverById call.
     */
    private List<UsbSerialDriver> drivers;

    private UsbSerialFragment(Context context) {
        this.context = context;
        listeners = new CopyOnWriteArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("usb_setting", Context.MODE_PRIVATE);
        // Defaults are 57600 baud and device id -1 until setBaudRate or selectDevice store others.
        this.baudRate = prefs.getInt("baudRate", 57600);
        this.deviceId = prefs.getInt("deviceID", -1);
    }

    public static synchronized UsbSerialFragment getInstance(final Context context) {
        if (UsbSerialFragment.instance == null) UsbSerialFragment.instance = new UsbSerialFragment(context);
        return UsbSerialFragment.instance;
    }

    public static class DeviceInfo {
        public final String name;
        public final String manufacturer;
        public final int deviceId;
        public DeviceInfo(int devId, String dev, String man) {
            this.name = dev;
            this.manufacturer = man;
            this.deviceId = devId;
        }
    }

    private void startReadThread() {
        readThread = new ReadThread();
        readThread.start();
    }

    public void addListener(UsbListener listener) {
        listeners.add(listener);
    }

    /**
     * Unregisters the permission receiver, so a later requestPermission or selectDevice installs a
     * new one. It then ends the read loop by clearing connected before closing the port.
     */
    public synchronized void disconnect() {
        if (permissionReceiver !=null) {
            context.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        setConnectedState(false);
        if (port !=null) {
            try { port.close(); } catch (IOException e) { /* ignore */ }
            port = null;
        }
    }

    /**
     * Listeners hear only real changes; each switch to true starts a fresh read thread, while a
     * switch to false lets the running one leave its loop.
     */
    private void setConnectedState(boolean state) {
        if (connected == state) return;
        connected = state;
        for (UsbListener listener : listeners) listener.onConnectionChanged(state);
        if (connected) startReadThread();
    }

    /**
     * No matching device sends errorDeviceNotFound. A device that cannot be opened triggers a
     * permission request or a toast. A port that fails to open or configure sends
     * errorDeviceSetup. Only full success sets connected.
     */
    public void connect()  {
        // try to reconnect
        UsbSerialDriver driver = findDriverById(deviceId);
        if (driver==null) {
            for (UsbListener listener: listeners) try {
                listener.onError(R.string.errorDeviceNotFound);
            } catch (Exception e) {
                System.out.println(e);
            }
            return;
        }
        // open the device
        UsbDeviceConnection usbConnection = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            usbConnection = usbManager.openDevice(driver.getDevice());
        } catch (Exception ignored) {
        }
        if (usbConnection == null) {
            // ask for permission
            if (!usbManager.hasPermission(driver.getDevice())) {
                // The answer arrives as a broadcast with this action; the receiver installed by
                // requestPermission or selectDevice then calls connect again when permission is
                // granted.
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("edu.obbenia.multisense.USB_PERMISSION"), 0);
                usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            } else Toast.makeText(context, "connection failed: open failed", Toast.LENGTH_LONG).show();
            return;
        }
        // A port still open from an earlier connect is closed, and its read thread ends, first.
        if (port != null) {
            setConnectedState(false);
            // Joining waits for the old read thread to finish before a new port replaces it.
            try { port.close(); readThread.join(); } catch (Exception e) { /* ignore */ }
        }
        // Only the first port of a multi-port device is used.
        port = driver.getPorts().get(0); // first port
        try {
            port.open(usbConnection);
            // Uses 8 data bits and 1 stop bit at the stored baud rate; a rate changed later
            // applies only on the next connect.
            port.setParameters(baudRate, 8, 1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            try { port.close(); } catch (IOException ignored) { }
            usbConnection.close();
            port = null;
            for (UsbListener listener: listeners) try {
                listener.onError(R.string.errorDeviceSetup);
            } catch (Exception ex) {
                System.out.println(ex);
            }
            return;
        }
        setConnectedState(true);
    }

    /**
     * Returns null rather than an empty list when nothing is found. Below Lollipop the
     * manufacturer field holds the vendor id as text, since the manufacturer name call is
     * unavailable there.
     */
    @Nullable
    public ArrayList<DeviceInfo> listDevices() {
        // find devices
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        drivers = prober.findAllDrivers(usbManager);
        if (drivers.isEmpty()) return null;
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (UsbSerialDriver device: drivers) {
            DeviceInfo deviceInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) deviceInfo = new DeviceInfo(device.getDevice().getDeviceId(), device.getDevice().getDeviceName(), device.getDevice().getManufacturerName());
            else deviceInfo = new DeviceInfo(device.getDevice().getDeviceId(), device.getDevice().getDeviceName(), "" + device.getDevice().getVendorId());
            list.add(deviceInfo);
        }
        return list;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Probes afresh on each call and yields null when no probed device has the given id.
     */
    @Nullable
    private UsbSerialDriver findDriverById(int devId) {
        // find devices
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        drivers = prober.findAllDrivers(usbManager);
        if (drivers.isEmpty()) return null;
        for (UsbSerialDriver driver: drivers) if (driver.getDevice().getDeviceId()==devId) return driver;
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The receiver is created once and kept until disconnect. connect runs right away, and if it
     * has to ask for permission, a granted answer triggers it again while a refusal sends
     * errorNeedPermission.
     */
    public synchronized void requestPermission() {
        if (permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("edu.obbenia.multisense.USB_PERMISSION".equals(intent.getAction())) {
                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (permissionGranted) connect();
                        else {
                            for (UsbListener listener: listeners) try {
                                listener.onError(R.string.errorNeedPermission);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                    }
                }
            };
            context.registerReceiver(permissionReceiver, new IntentFilter("edu.obbenia.multisense.USB_PERMISSION"));
        }
        connect();
    }

    /**
     * Persists the chosen id before connecting, so later connects use it too; the receiver setup
     * matches requestPermission.
     */
    public synchronized void selectDevice(int devId) {
        if (permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("edu.obbenia.multisense.USB_PERMISSION".equals(intent.getAction())) {
                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (permissionGranted) connect();
                        else {
                            for (UsbListener listener: listeners) try {
                                listener.onError(R.string.errorNeedPermission);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                    }
                }
            };
            context.registerReceiver(permissionReceiver, new IntentFilter("edu.obbenia.multisense.USB_PERMISSION"));
        }
        // store new setting
        SharedPreferences.Editor prefs =
                context.getApplicationContext().getSharedPreferences("usb_setting", Context.MODE_PRIVATE).edit();
        prefs.putInt("deviceID", devId);
        prefs.apply();
        deviceId = devId;
        connect();
    }


    public void removeListener(UsbListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only stores and persists the rate; an open port keeps its old rate until the next connect.
     */
    public void setBaudRate(int bauds) {
        this.baudRate = bauds;
        // save it for later
        SharedPreferences.Editor prefs =
                context.getApplicationContext().getSharedPreferences("usb_setting", Context.MODE_PRIVATE).edit();
        prefs.putInt("baudRate", bauds);
        prefs.apply();
    }
}
