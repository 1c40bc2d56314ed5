package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.sensors.OrientationReader;
import app.sensors.SensorDataSink;
import app.sensors.SensorHub;
import app.usb.UsbSerialFragment;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Activities.UsbTrackerSettingsActivity;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private UsbManager usb;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        usb = (UsbManager) TestSupport.app().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs in a CDC-ACM serial device whose bulk IN endpoint hands over one byte per transfer. */
    private UsbDevice attachTracker() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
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
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Bytes the connected device sends to the phone. */
    private static void deviceSends(String text) {
        Object port = ReflectionHelpers.getField(UsbSerialFragment.getInstance(TestSupport.app()), "port");
        UsbDeviceConnection connection = ReflectionHelpers.getField(port, "connection");
        shadowOf(connection).writeIncomingData(text.getBytes());
    }

    /** The settings screen, opened from the USB row's settings button. */
    private static ActivityController<UsbTrackerSettingsActivity> openSettings(MainSensorsActivity list) {
        View row = TestSupport.row(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC);
        row.findViewById(R.id.l_sensor_type).performClick();
        row.findViewById(R.id.btSettings).performClick();
        Intent settings = shadowOf(TestSupport.app()).getNextStartedActivity();
        return Robolectric.buildActivity(UsbTrackerSettingsActivity.class, settings).setup();
    }

    @Test
    public void settingsScreenListsKeepsTheBaudRateAndShowsWhatTheDeviceSends() throws Exception {
        attachTracker();
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        ActivityController<UsbTrackerSettingsActivity> screen = openSettings(list);
        UsbTrackerSettingsActivity settings = screen.get();
        Spinner devices = settings.findViewById(R.id.usbDevices);
        assertTrue(devices.getAdapter().getItem(0).toString().contains("Tracker Co"));

        settings.findViewById(R.id.rb_9600).performClick();
        screen.pause().stop().destroy();
        settings = Robolectric.buildActivity(UsbTrackerSettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_9600)).isChecked());

        Button startStop = settings.findViewById(R.id.bt_start_stop);
        startStop.performClick();
        assertTrue(UsbSerialFragment.getInstance(settings).isConnected());
        assertEquals(settings.getString(R.string.bt_start_stop_stateStarted), startStop.getText().toString());
        deviceSends("hello");
        TextView terminal = settings.findViewById(R.id.receive_text);
        TestSupport.idleUntil(() -> terminal.getText().toString().endsWith("hello"));

        startStop.performClick();
        assertFalse(UsbSerialFragment.getInstance(settings).isConnected());
        assertEquals(settings.getString(R.string.bt_start_stop_stateStopped), startStop.getText().toString());

        // Start again while the tracker row streams from the device: the row's port is closed, the new one reads.
        TestSupport.streamWith(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC);
        Object streamingPort = ReflectionHelpers.getField(UsbSerialFragment.getInstance(settings), "port");
        startStop.performClick();
        assertNull(ReflectionHelpers.getField(streamingPort, "connection"));
        deviceSends("again");
        TestSupport.idleUntil(() -> terminal.getText().toString().endsWith("again"));
    }

    @Test
    public void withoutDeviceTheScreenSaysSoAndCannotStart() {
        UsbTrackerSettingsActivity settings = Robolectric.buildActivity(UsbTrackerSettingsActivity.class).setup().get();
        Spinner devices = settings.findViewById(R.id.usbDevices);
        assertEquals(" No device connected ", devices.getAdapter().getItem(0));
        assertFalse(settings.findViewById(R.id.bt_start_stop).isEnabled());
    }

    @Test
    public void headTrackerLinesAreSmoothedSentAndFlushedByOffset() throws Exception {
        attachTracker();
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            ActivityController<UsbTrackerSettingsActivity> screen = openSettings(list);
            Button startStop = screen.get().findViewById(R.id.bt_start_stop);
            startStop.performClick();
            startStop.performClick();
            screen.pause().stop().destroy();

            View row = TestSupport.row(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC);
            ServiceController<SensorsService> service = TestSupport.streamWith(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC);

            deviceSends("#YPR=10.0,20.0,30.0\r\n#YPR=12.0,");
            deviceSends("22.0,32.0\r\n");
            assertEquals(10f, osc.next("/multisense/headtracker/yaw"));
            assertEquals(11f, osc.next("/multisense/headtracker/yaw"));
            assertEquals(21f, osc.next("/multisense/headtracker/pitch"));
            assertEquals(31f, osc.next("/multisense/headtracker/roll"));
            TextView yaw = row.findViewById(R.id.txt_yaw);
            TestSupport.idleUntil(() -> yaw.getText().toString().equals(String.format("%.2f", 11.0)));

            deviceSends("#YPR=oops\r\n");
            row.findViewById(R.id.btUsbOffset).performClick();
            TestSupport.deliver(service);
            deviceSends("#YPR=12.0,22.0,32.0\r\n");
            // Flushed to the newest sample, the filter reads 12 rather than 11.5; the bad line sent nothing.
            assertEquals("/multisense/headtracker/yaw", osc.next().getAddress());
            assertEquals(22f, osc.next("/multisense/headtracker/pitch"));
        }
    }

    @Test
    public void aChunkHoldingSeveralLinesHasEachOfThemRead() {
        List<Double> yaws = new ArrayList<>();
        OrientationReader reader = new OrientationReader(TestSupport.app(), new SensorDataSink() {
            @Override
            public void setChannelValue(int type, int status) {
            }

            @Override
            public void setChannelData(int type, double[] values) {
                yaws.add(values[0]);
            }
        });
        reader.onData("#YPR=10.0,20.0,30.0\r\n#YPR=12.0,22.0,32.0\r\n".getBytes());
        assertEquals(List.of(10.0, 11.0), yaws);
    }

    @Test
    public void missingChosenDeviceShowsNotFoundAndSwitchesTheRowOff() {
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        Switch tracker = TestSupport.row(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC).findViewById(R.id.switchButton);
        TestSupport.streamWith(list, SensorHub.TYPE_ORIENTATION_SENSOR_BEFC);

        assertFalse(tracker.isChecked());
        assertEquals(list.getString(R.string.errorDeviceNotFound),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ReflectionHelpers.getField(UsbSerialFragment.getInstance(list), "port"));
    }
}
