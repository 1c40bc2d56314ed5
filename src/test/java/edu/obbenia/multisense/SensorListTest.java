/*
 * Robolectric tests of the sensor list opened from the welcome screen. They check which channels
 * it lists and which rows can be switched, that a recycled row stops driving its former channel,
 * that the OSC address editor changes what the service sends, and that the pad row opens a pad
 * whose touches arrive over OSC.
 */
package edu.obbenia.multisense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import app.sensor.list.SensorListAdapter;
import app.sensors.*;

import edu.obbenia.multisense.Activities.*;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SensorListTest extends TestSupport {
    @Test
    public void listsEveryChannelAndMarksTheMissingSensors() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        MainSensorsActivity list = openSensorList();

        List<Integer> types = new ArrayList<>();
        for (Sensor2 channel : SensorHub.getInstance(list).getChannels()) types.add(channel.getType());
        // Platform types 1, 4, 2, 8 and 13 are the accelerometer, gyroscope, magnetic field,
        // proximity and ambient temperature; the hub's own negative types sit before and after
        // them.
        assertEquals(List.of(-101, -100, 1, 4, 2, 8, 13, -102, -103), types);

        View accelerometer = row(list, Sensor.TYPE_ACCELEROMETER);
        assertEquals(list.getString(R.string.sensorAccelerometer), text(accelerometer, R.id.item_name));
        assertTrue(accelerometer.findViewById(R.id.switchButton).isEnabled());
        // Only the accelerometer was added to the sensor manager, so the gyroscope row is greyed
        // out and labelled with the state string, while the orientation row stays switchable.
        View gyroscope = row(list, Sensor.TYPE_GYROSCOPE);
        assertFalse(gyroscope.findViewById(R.id.switchButton).isEnabled());
        assertEquals(list.getString(R.string.state), text(gyroscope, R.id.switchButton));
        assertTrue(row(list, SensorHub.TYPE_ORIENTATION).findViewById(R.id.switchButton).isEnabled());

        // Tapping the type area toggles the expanded menu, so a second tap closes it again.
        accelerometer.findViewById(R.id.l_sensor_type).performClick();
        assertEquals(View.VISIBLE, accelerometer.findViewById(R.id.l_expanded_menu).getVisibility());
        accelerometer.findViewById(R.id.l_sensor_type).performClick();
        assertEquals(View.GONE, accelerometer.findViewById(R.id.l_expanded_menu).getVisibility());
    }

    @Test
    public void aRowRecycledForAnotherChannelNoLongerSwitchesItsFormerOne() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        MainSensorsActivity list = openSensorList();
        SensorListAdapter adapter = new SensorListAdapter(list);
        SensorListAdapter.SensorViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(list), 0);
        // Position 2 is the accelerometer, the third entry in the order checked by the test above.
        adapter.onBindViewHolder(holder, 2);
        holder.getSwitch().performClick();
        assertTrue(adapter.getSensor(2).isEnabled());

        // As a recycler does when the row scrolls off: the same holder now shows the orientation row, which is off.
        adapter.onBindViewHolder(holder, 1);
        // Rebinding shows the new channel's off state, and that change must not reach the
        // accelerometer bound before.
        assertFalse(holder.getSwitch().isChecked());
        assertTrue(adapter.getSensor(2).isEnabled());
    }

    @Test
    public void oscEditorSavesAndResetsTheAddressesTheServiceSendsTo() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        MainSensorsActivity list = openSensorList();
        View row = row(list, Sensor.TYPE_ACCELEROMETER);
        ServiceController<SensorsService> service = streamWith(list, Sensor.TYPE_ACCELEROMETER);

        row.findViewById(R.id.bt_modify_osc).performClick();
        assertEquals("/multisense/accelerometer/x", text(row, R.id.edt_osc_x));
        assertEquals("/multisense/accelerometer/z", text(row, R.id.edt_osc_z));
        ((EditText) row.findViewById(R.id.edt_osc_x)).setText("/custom/x");
        row.findViewById(R.id.bt_oscSubmit).performClick();
        // Submitting sends the service an intent; deliver hands it over so that later events use
        // the new address.
        deliver(service);
        assertEquals("/custom/x", app().getOscAddress(Sensor.TYPE_ACCELEROMETER, 0));
        sendEvent(accelerometer, 1, 2, 3);
        // The event's x value 1 goes to the edited address.
        assertEquals(1f, next("/custom/x"));

        row.findViewById(R.id.bt_oscReset).performClick();
        assertEquals("/multisense/accelerometer/x", text(row, R.id.edt_osc_x));
        // Reset also notifies the service, so x value 4 goes back to the default address.
        deliver(service);
        sendEvent(accelerometer, 4, 5, 6);
        assertEquals(4f, next("/multisense/accelerometer/x"));
    }

    /**
     * A single-pointer event whose down and event times are both now, dispatched through the
     * activity as a real touch would be.
     */
    private static void touch(PadActivity pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void padRowOpensThePadWhoseTouchesAreSentOverOsc() throws Exception {
        MainSensorsActivity list = openSensorList();
        row(list, SensorHub.TYPE_PAD).findViewById(R.id.l_sensor_type).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(PadActivity.class.getName(), open.getComponent().getClassName());
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, open).setup().get();
        float width = PadActivity.getScreenWidth(pad);
        float height = PadActivity.getScreenHeight(pad);

        touch(pad, MotionEvent.ACTION_DOWN, width / 4, height / 4);
        // At a quarter of the width and height, x maps to 2 x 0.25 - 1 = -0.5 and y, which counts
        // upward, to 1 - 2 x 0.25 = 0.5.
        assertEquals(-0.5f, (float) next("/multisense/pad/x"), 0.01f);
        assertEquals(0.5f, (float) next("/multisense/pad/y"), 0.01f);
        touch(pad, MotionEvent.ACTION_MOVE, width, height);
        // The bottom-right corner gives x 1 and y -1.
        assertEquals(1f, (float) next("/multisense/pad/x"), 0.01f);
        assertEquals(-1f, (float) next("/multisense/pad/y"), 0.01f);
        touch(pad, MotionEvent.ACTION_UP, width, height);
        // Lifting the finger sends true to the touch-up address.
        assertTrue((Boolean) next("/multisense/pad/touchUP"));
    }
}
