package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import app.sensors.SensorHub;

import com.illposed.osc.OSCMessage;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    private Sensor accelerometer;
    private Sensor magneticField;
    private Sensor gyroscope;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = TestSupport.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
    }

    /** A few still readings of a device lying flat, its top turned by the magnetic field given. */
    private void pose(float magneticX, float magneticY) {
        for (int i = 0; i < 3; i++) {
            TestSupport.sendEvent(accelerometer, 0, 0, 9.81f);
            TestSupport.sendEvent(magneticField, magneticX, magneticY, -40);
            TestSupport.sendEvent(gyroscope, 0, 0, 0);
        }
    }

    /** Yaw, pitch and roll of the last message sent to the orientation addresses. */
    private static float[] received(TestSupport.OscReceiver osc) throws Exception {
        float[] last = null;
        osc.socket.setSoTimeout(300);
        for (float yaw = (float) osc.next("/multisense/orientation/yaw"); ; ) {
            last = new float[] {yaw, (float) osc.next("/multisense/orientation/pitch"), (float) osc.next("/multisense/orientation/roll")};
            OSCMessage message = osc.next();
            if (message == null) return last;
            yaw = (float) message.getArguments().get(0);
        }
    }

    @Test
    public void fusesTheMotionSensorsIntoDegreesAndCentresOnOffset() throws Exception {
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            View row = TestSupport.row(list, SensorHub.TYPE_UNCALIBRATED_GYROSCOPE);
            ServiceController<SensorsService> service = TestSupport.streamWith(list, SensorHub.TYPE_UNCALIBRATED_GYROSCOPE);

            pose(0, 22);
            float[] flat = received(osc);
            assertEquals(0, flat[1], 1);
            assertEquals(0, flat[2], 1);
            TextView yawText = row.findViewById(R.id.txt_x);
            TestSupport.idleUntil(() -> yawText.getText().toString().equals("" + (int) flat[0]));

            pose(22, 0);
            float[] turned = received(osc);
            assertEquals(90, Math.abs(turned[0] - flat[0]), 2);
            assertEquals(0, turned[1], 1);
            assertEquals(0, turned[2], 1);

            row.findViewById(R.id.l_sensor_type).performClick();
            row.findViewById(R.id.btOffset).performClick();
            TestSupport.deliver(service);
            pose(22, 0);
            assertEquals(0, received(osc)[0], 1);
        }
    }

    @Test
    public void lowAccuracyWarnsAtMostEveryThirtySeconds() {
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        TestSupport.streamWith(list, SensorHub.TYPE_UNCALIBRATED_GYROSCOPE);
        SensorManager sensors = (SensorManager) list.getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);

        listener.onAccuracyChanged(magneticField, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(list.getString(R.string.lowprec_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        listener.onAccuracyChanged(magneticField, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
