package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.sensor.list.SensorListAdapter;
import app.sensors.Sensor2;
import app.sensors.SensorHub;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SensorListTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryChannelAndMarksTheMissingSensors() {
        TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        MainSensorsActivity list = TestSupport.openSensorList(9000);

        List<Integer> types = new ArrayList<>();
        for (Sensor2 channel : SensorHub.getInstance(list).getChannels()) types.add(channel.getType());
        assertEquals(List.of(-101, -100, 1, 4, 2, 8, 13, -102, -103), types);

        View accelerometer = TestSupport.row(list, Sensor.TYPE_ACCELEROMETER);
        assertEquals(list.getString(R.string.sensorAccelerometer), text(accelerometer, R.id.item_name));
        assertTrue(accelerometer.findViewById(R.id.switchButton).isEnabled());
        View gyroscope = TestSupport.row(list, Sensor.TYPE_GYROSCOPE);
        Switch missing = gyroscope.findViewById(R.id.switchButton);
        assertFalse(missing.isEnabled());
        assertEquals(list.getString(R.string.state), missing.getText().toString());
        assertTrue(TestSupport.row(list, SensorHub.TYPE_UNCALIBRATED_GYROSCOPE).findViewById(R.id.switchButton).isEnabled());

        accelerometer.findViewById(R.id.l_sensor_type).performClick();
        assertEquals(View.VISIBLE, accelerometer.findViewById(R.id.l_expanded_menu).getVisibility());
        assertEquals(View.VISIBLE, accelerometer.findViewById(R.id.l_otherSensor).getVisibility());
        assertEquals(View.GONE, accelerometer.findViewById(R.id.l_gps).getVisibility());
        accelerometer.findViewById(R.id.l_sensor_type).performClick();
        assertEquals(View.GONE, accelerometer.findViewById(R.id.l_expanded_menu).getVisibility());
    }

    @Test
    public void aRowRecycledForAnotherChannelNoLongerSwitchesItsFormerOne() {
        TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        SensorListAdapter adapter = new SensorListAdapter(list);
        SensorListAdapter.SensorViewHolder holder = adapter.l(new FrameLayout(list), 0);
        adapter.j(holder, 2);
        holder.getSwitch().performClick();
        assertTrue(adapter.getSensor(2).isEnabled());

        // As a recycler does when the row scrolls off: the same holder now shows the orientation row, which is off.
        adapter.j(holder, 1);
        assertFalse(holder.getSwitch().isChecked());
        assertTrue(adapter.getSensor(2).isEnabled());
    }

    @Test
    public void oscEditorSavesAndResetsTheAddressesTheServiceSendsTo() throws Exception {
        Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            View row = TestSupport.row(list, Sensor.TYPE_ACCELEROMETER);
            ServiceController<SensorsService> service = TestSupport.streamWith(list, Sensor.TYPE_ACCELEROMETER);

            row.findViewById(R.id.bt_modify_osc).performClick();
            EditText x = row.findViewById(R.id.edt_osc_x);
            assertEquals("/multisense/accelerometer/x", x.getText().toString());
            assertEquals("/multisense/accelerometer/z", text(row, R.id.edt_osc_z));
            x.setText("/custom/x");
            row.findViewById(R.id.bt_oscSubmit).performClick();
            TestSupport.deliver(service);
            assertEquals("/custom/x", TestSupport.app().getOscAddress(Sensor.TYPE_ACCELEROMETER, 0));
            TestSupport.sendEvent(accelerometer, 1, 2, 3);
            assertEquals(1f, osc.next("/custom/x"));

            row.findViewById(R.id.bt_oscReset).performClick();
            assertEquals("/multisense/accelerometer/x", x.getText().toString());
            TestSupport.deliver(service);
            TestSupport.sendEvent(accelerometer, 4, 5, 6);
            assertEquals(4f, osc.next("/multisense/accelerometer/x"));
        }
    }

    @Test
    public void oscEditorFillsOneProximityAndTwoGpsAddresses() {
        TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        View proximity = TestSupport.row(list, Sensor.TYPE_PROXIMITY);
        proximity.findViewById(R.id.bt_modify_osc).performClick();
        assertEquals("/multisense/proximity", text(proximity, R.id.edt_osc_x));
        ((EditText) proximity.findViewById(R.id.edt_osc_x)).setText("/near");
        proximity.findViewById(R.id.bt_oscSubmit).performClick();
        assertEquals("/near", TestSupport.app().getOscAddress(Sensor.TYPE_PROXIMITY, 0));

        View gps = TestSupport.row(list, SensorHub.TYPE_LOCATION);
        gps.findViewById(R.id.bt_modify_osc).performClick();
        assertEquals("/multisense/gps/latitude", text(gps, R.id.edt_osc_x));
        assertEquals("/multisense/gps/longitude", text(gps, R.id.edt_osc_y));
    }
}
