package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Activities.WelcomeActivity;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Sensor accelerometer;
    private Sensor proximity;
    private Sensor magneticField;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        proximity = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
        magneticField = TestSupport.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Test
    public void offIconStreamsTheEnabledChannelsUntilTheOnIcon() throws Exception {
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            View accelerometerRow = TestSupport.row(list, Sensor.TYPE_ACCELEROMETER);
            View proximityRow = TestSupport.row(list, Sensor.TYPE_PROXIMITY);
            accelerometerRow.findViewById(R.id.switchButton).performClick();
            proximityRow.findViewById(R.id.switchButton).performClick();
            Menu menu = TestSupport.optionsMenu(list);
            assertFalse(menu.findItem(R.id.action_onBT).isVisible());

            menu.performIdentifierAction(R.id.action_offBT, 0);
            ServiceController<SensorsService> service = TestSupport.runService();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(list.getString(R.string.notificationStopServiceAction), notification.actions[0].title.toString());
            NotificationManager notifications = list.getSystemService(NotificationManager.class);
            assertTrue(notifications.getNotificationChannel(notification.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            assertTrue(menu.findItem(R.id.action_onBT).isVisible());
            assertFalse(menu.findItem(R.id.action_offBT).isVisible());

            TestSupport.sendEvent(magneticField, 7, 8, 9);
            TestSupport.sendEvent(accelerometer, 1.5f, 2.5f, 9.5f);
            TestSupport.sendEvent(proximity, 5);
            // The disabled magnetic field sends nothing before the accelerometer's axes.
            assertEquals("/multisense/accelerometer/x", osc.next().getAddress());
            assertEquals(2.5f, osc.next("/multisense/accelerometer/y"));
            assertEquals(9.5f, osc.next("/multisense/accelerometer/z"));
            assertEquals(5f, osc.next("/multisense/proximity"));
            TextView x = accelerometerRow.findViewById(R.id.txt_xOther);
            TestSupport.idleUntil(() -> x.getText().toString().equals(String.format("%.2f", 1.5)));
            assertEquals(String.format("%.1f", 5.0), ((TextView) proximityRow.findViewById(R.id.txt_proximity)).getText().toString());

            menu.performIdentifierAction(R.id.action_onBT, 0);
            Intent stop = shadowOf(TestSupport.app()).getNextStoppedService();
            assertEquals(SensorsService.class.getName(), stop.getComponent().getClassName());
            service.destroy();
            assertFalse(wakeLock.isHeld());
            assertTrue(menu.findItem(R.id.action_offBT).isVisible());
            TestSupport.sendEvent(accelerometer, 1, 1, 1);
            osc.socket.setSoTimeout(300);
            assertEquals(null, osc.next());
        }
    }

    @Test
    public void notificationStopActionAndBackStopTracking() {
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        TestSupport.optionsMenu(list).performIdentifierAction(R.id.action_offBT, 0);
        ServiceController<SensorsService> service = TestSupport.runService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.get().onStartCommand(stop, 0, 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(TestSupport.app().getRunning());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onBackPressed();
        assertEquals(SensorsService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
