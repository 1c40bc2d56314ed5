/*
 * Robolectric tests of the USB head-tracker path, from the settings screen and the sensor list row
 * down to the orientation reader. A simulated serial device is added to the shadow UsbManager.
 * Bytes are pushed into the connection held by UsbSerialFragment's private port, reached by
 * reflection, so the app's own reading code parses them. For that reason deviceSends works only
 * after the settings screen or a streaming row has opened that port. Sent values are checked
 * through what next returns, and on-screen text by polling with idleUntil.
 */
package edu.obbenia.multisense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.*;
import android.os.Parcelable;
import android.view.View;
import android.widget.*;

import app.sensors.*;
import app.usb.UsbSerialFragment;

import edu.obbenia.multisense.Activities.*;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.*;
import org.robolectric.util.ReflectionHelpers;

public class UsbTest extends TestSupport {
    private static final int TRACKER = SensorHub.TYPE_USB_TRACKER;

    /** Plugs in a CDC-ACM serial device whose bulk IN endpoint hands over one byte per transfer. */
    private static void attachTracker() {
        // Interface id 0 has the COMM class, so the driver sends the line coding to this id.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        // The CDC data class is what the prober looks for, so this interface makes the device
        // listed as a serial port; the driver claims it.
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Address 0x81 has the IN direction bit, so it is the bulk endpoint the driver reads. Its
        // max packet size of 1 makes the driver's read buffer one byte, so "hello" arrives in five
        // reads.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0, "Tracker Co", "Head tracker",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The true argument grants permission for the device, so the app can open it without a
        // permission request.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Bytes the connected device sends to the phone. */
    private static void deviceSends(String text) {
        // Both field names are read by reflection and must match the fragment's and the port's
        // private fields. The connection is null until a port is opened and again after it is
        // closed.
        Object port = ReflectionHelpers.getField(UsbSerialFragment.getInstance(app()), "port");
        shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(port, "connection")).writeIncomingData(text.getBytes());
    }

    /** The settings screen, opened from the USB row's settings button. */
    private static ActivityController<UsbTrackerSettingsActivity> openSettings(MainSensorsActivity list) {
        View row = row(list, TRACKER);
        row.findViewById(R.id.l_sensor_type).performClick();
        row.findViewById(R.id.btSettings).performClick();
        // Building from the intent the row started passes its extras on to the screen; setup runs
        // the screen through create, start and resume.
        return Robolectric.buildActivity(UsbTrackerSettingsActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    @Test
    public void settingsScreenListsKeepsTheBaudRateAndShowsWhatTheDeviceSends() throws Exception {
        // This screen opens before any device is attached, so the spinner holds only the
        // placeholder entry.
        MainSensorsActivity list = openSensorList();
        Spinner devices = openSettings(list).get().findViewById(R.id.usbDevices);
        assertEquals(" No device connected ", devices.getAdapter().getItem(0));
        attachTracker();
        // A fresh screen is opened so that its device list is read with the tracker attached; the
        // entry carries the manufacturer name.
        ActivityController<UsbTrackerSettingsActivity> screen = openSettings(list);
        UsbTrackerSettingsActivity settings = screen.get();
        devices = settings.findViewById(R.id.usbDevices);
        assertTrue(devices.getAdapter().getItem(0).toString().contains("Tracker Co"));

        settings.findViewById(R.id.rb_9600).performClick();
        // The screen is destroyed and a new one is built without an intent, so the checked 9600
        // button must come from saved settings rather than the old instance.
        screen.pause().stop().destroy();
        settings = Robolectric.buildActivity(UsbTrackerSettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_9600)).isChecked());

        Button startStop = settings.findViewById(R.id.bt_start_stop);
        // Each click toggles the shared fragment's connection and switches the button label
        // between the started and stopped strings.
        startStop.performClick();
        assertTrue(UsbSerialFragment.getInstance(settings).isConnected());
        assertEquals(settings.getString(R.string.bt_start_stop_stateStarted), startStop.getText().toString());
        startStop.performClick();
        assertFalse(UsbSerialFragment.getInstance(settings).isConnected());
        assertEquals(settings.getString(R.string.bt_start_stop_stateStopped), startStop.getText().toString());

        // Start again while the tracker row streams from the device: the row's port is closed, the new one reads.
        streamWith(list, TRACKER);
        // The fragment instance is shared with the row, so this is the port the streaming row
        // opened.
        Object streamingPort = ReflectionHelpers.getField(UsbSerialFragment.getInstance(settings), "port");
        startStop.performClick();
        // A null connection shows that the row's port was closed before the screen opened its own.
        assertNull(ReflectionHelpers.getField(streamingPort, "connection"));
        deviceSends("hello");
        TextView terminal = settings.findViewById(R.id.receive_text);
        // Reads come one byte at a time, so the terminal is polled until the whole word has been
        // appended.
        idleUntil(() -> terminal.getText().toString().endsWith("hello"));
    }

    @Test
    public void headTrackerLinesAreSmoothedSentAndFlushedByOffset() throws Exception {
        attachTracker();
        MainSensorsActivity list = openSensorList();
        ActivityController<UsbTrackerSettingsActivity> screen = openSettings(list);
        Button startStop = screen.get().findViewById(R.id.bt_start_stop);
        // Starting and stopping once on the settings screen comes before streaming; the last test
        // streams with no device attached and gets the not-found error.
        startStop.performClick();
        startStop.performClick();
        screen.pause().stop().destroy();

        View row = row(list, TRACKER);
        ServiceController<SensorsService> service = streamWith(list, TRACKER);

        // The second line is split across two sends, so the reader must keep the partial
        // "#YPR=12.0," until "22.0,32.0" and the line ending arrive.
        deviceSends("#YPR=10.0,20.0,30.0\r\n#YPR=12.0,");
        deviceSends("22.0,32.0\r\n");
        // The first sample passes through unchanged, and the second is averaged with it: yaw
        // (10+12)/2 = 11, pitch (20+22)/2 = 21, roll (30+32)/2 = 31.
        assertEquals(10f, next("/multisense/headtracker/yaw"));
        assertEquals(11f, next("/multisense/headtracker/yaw"));
        assertEquals(21f, next("/multisense/headtracker/pitch"));
        assertEquals(31f, next("/multisense/headtracker/roll"));
        // The row shows the smoothed yaw with two decimals.
        idleUntil(() -> text(row, R.id.txt_yaw).equals(String.format("%.2f", 11.0)));

        // A line whose values cannot be parsed is dropped; the offset press is then handed to the
        // service by deliver.
        deviceSends("#YPR=oops\r\n");
        row.findViewById(R.id.btUsbOffset).performClick();
        deliver(service);
        deviceSends("#YPR=12.0,22.0,32.0\r\n");
        // Flushed to the newest sample, the filter reads 12 rather than 11.5; the bad line sent nothing.
        assertEquals("/multisense/headtracker/yaw", next().getAddress());
        // Without the flush, pitch would read (21+22)/2 = 21.5.
        assertEquals(22f, next("/multisense/headtracker/pitch"));
    }

    @Test
    public void aChunkHoldingSeveralLinesHasEachOfThemRead() {
        List<Double> yaws = new ArrayList<>();
        // The reader is fed directly, with a sink that records only the yaw (values[0]) of each
        // sample.
        OrientationReader reader = new OrientationReader(app(), new SensorDataSink() {
            @Override
            public void setChannelValue(int type, int status) {
            }

            @Override
            public void setChannelData(int type, double[] values) {
                yaws.add(values[0]);
            }
        });
        reader.onData("#YPR=10.0,20.0,30.0\r\n#YPR=12.0,22.0,32.0\r\n".getBytes());
        // One chunk holding two complete lines gives two samples, and the second is smoothed to
        // (10+12)/2 = 11.
        assertEquals(List.of(10.0, 11.0), yaws);
    }

    @Test
    public void missingChosenDeviceShowsNotFoundAndSwitchesTheRowOff() {
        // No device is attached here, so streaming the tracker row cannot find the chosen device.
        MainSensorsActivity list = openSensorList();
        Switch tracker = row(list, TRACKER).findViewById(R.id.switchButton);
        streamWith(list, TRACKER);

        // The failure turns the row's switch back off, shows the not-found message in a dialog and
        // leaves the fragment without a port.
        assertFalse(tracker.isChecked());
        assertEquals(list.getString(R.string.errorDeviceNotFound),
                dialogText(android.R.id.message));
        assertNull(ReflectionHelpers.getField(UsbSerialFragment.getInstance(list), "port"));
    }
}
