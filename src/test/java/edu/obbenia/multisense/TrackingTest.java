/*
 * Robolectric tests of streaming. The off and on icons start and stop the service along with its
 * notification and wake lock, and the notification action and a back press also stop it. The fused
 * orientation channel reports degrees and re-centres on the offset button, low accuracy warns only
 * once, and the location switch checks the location setting and the permission before fixes are
 * sent as latitude and longitude.
 */
package edu.obbenia.multisense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.pm.PackageManager;
import android.hardware.*;
import android.location.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import app.sensors.SensorHub;

import com.illposed.osc.OSCMessage;

import edu.obbenia.multisense.Activities.*;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

public class TrackingTest extends TestSupport {
    /**
     * Field initialisers run for each test instance, so every test here has the three motion
     * sensors registered.
     */
    private final Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magneticField = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);

    private final LocationManager locations = app().getSystemService(LocationManager.class);

    @Test
    public void offIconStreamsTheEnabledChannelsUntilTheOnIcon() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        MainSensorsActivity list = openSensorList();
        View accelerometerRow = row(list, Sensor.TYPE_ACCELEROMETER);
        View proximityRow = row(list, Sensor.TYPE_PROXIMITY);
        accelerometerRow.findViewById(R.id.switchButton).performClick();
        proximityRow.findViewById(R.id.switchButton).performClick();
        Menu menu = optionsMenu(list);
        // While nothing streams, only the off icon is visible; the on icon stops streaming.
        assertFalse(menu.findItem(R.id.action_onBT).isVisible());

        menu.performIdentifierAction(R.id.action_offBT, 0);
        // runService creates the service and hands it the start intent sent by the off icon.
        ServiceController<SensorsService> service = runService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(list.getString(R.string.notificationStopServiceAction), notification.actions[0].title.toString());
        // The notification carries a stop action on a channel whose importance is above none, and
        // the service holds a wake lock.
        assertTrue(list.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(menu.findItem(R.id.action_offBT).isVisible());

        sendEvent(magneticField, 7, 8, 9);
        sendEvent(accelerometer, 1.5f, 2.5f, 9.5f);
        sendEvent(proximity, 5);
        // The disabled magnetic field sends nothing before the accelerometer's axes.
        assertEquals("/multisense/accelerometer/x", next().getAddress());
        // next(address) skips the x message and any others until it reaches the y axis.
        assertEquals(2.5f, next("/multisense/accelerometer/y"));
        assertEquals(5f, next("/multisense/proximity"));
        // Row text is posted to the main looper from the sending side, so the test idles until it
        // appears with two decimals.
        idleUntil(() -> text(accelerometerRow, R.id.txt_xOther).equals(String.format("%.2f", 1.5)));
        assertEquals(String.format("%.1f", 5.0), text(proximityRow, R.id.txt_proximity));

        menu.performIdentifierAction(R.id.action_onBT, 0);
        // The on icon asks the system to stop the service; destroy then plays the system's part
        // and must release the wake lock.
        assertEquals(SensorsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(menu.findItem(R.id.action_offBT).isVisible());
        sendEvent(accelerometer, 1, 1, 1);
        // A short timeout makes the null for no message come quickly; after stopping, the
        // accelerometer event must send nothing.
        osc.setSoTimeout(300);
        assertNull(next());
    }

    @Test
    public void notificationStopActionAndBackStopTracking() {
        optionsMenu(openSensorList()).performIdentifierAction(R.id.action_offBT, 0);
        ServiceController<SensorsService> service = runService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The stop action's pending intent is replayed as a second start command, which must
        // release the wake lock, clear the running flag and leave the foreground.
        service.get().onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(app().getRunning());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Pressing back on the welcome screen also stops the service and finishes the activity.
        welcome.onBackPressed();
        assertEquals(SensorsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** A few still readings of a device lying flat, its top turned by the magnetic field given. */
    private void pose(float magneticX, float magneticY) {
        // Three rounds, so each of the three sensors has reported several times before the result
        // is read.
        for (int i = 0; i < 3; i++) {
            sendEvent(accelerometer, 0, 0, 9.81f);
            sendEvent(magneticField, magneticX, magneticY, -40);
            sendEvent(gyroscope, 0, 0, 0);
        }
    }

    /** Yaw, pitch and roll of the last message sent to the orientation addresses. */
    private float[] received() throws Exception {
        osc.setSoTimeout(300);
        // Reads yaw, pitch and roll, then treats each further message as the yaw of a new triplet
        // until 300 ms pass with none, and returns the last full triplet.
        for (float yaw = (float) next("/multisense/orientation/yaw"); ; ) {
            float[] last = {yaw, (float) next("/multisense/orientation/pitch"), (float) next("/multisense/orientation/roll")};
            OSCMessage message = next();
            if (message == null) return last;
            yaw = (float) message.getArguments().get(0);
        }
    }

    @Test
    public void fusesTheMotionSensorsIntoDegreesAndCentresOnOffset() throws Exception {
        MainSensorsActivity list = openSensorList();
        View row = row(list, SensorHub.TYPE_ORIENTATION);
        ServiceController<SensorsService> service = streamWith(list, SensorHub.TYPE_ORIENTATION);

        // A flat device gives pitch and roll within one degree of zero, and the row shows the yaw
        // truncated to an integer.
        pose(0, 22);
        float[] flat = received();
        assertEquals(0, flat[1], 1);
        assertEquals(0, flat[2], 1);
        idleUntil(() -> text(row, R.id.txt_x).equals("" + (int) flat[0]));

        // Moving the field from the y axis to the x axis turns the heading by a quarter turn, so
        // yaw changes by 90 within 2 degrees in either direction.
        pose(22, 0);
        float[] turned = received();
        assertEquals(90, Math.abs(turned[0] - flat[0]), 2);
        assertEquals(0, turned[1], 1);

        // The offset button sits in the expanded menu; its intent reaches the service through
        // deliver, and the same pose afterwards reads as yaw 0.
        row.findViewById(R.id.l_sensor_type).performClick();
        row.findViewById(R.id.btOffset).performClick();
        deliver(service);
        pose(22, 0);
        assertEquals(0, received()[0], 1);
    }

    @Test
    public void lowAccuracyWarnsAtMostEveryThirtySeconds() {
        MainSensorsActivity list = openSensorList();
        streamWith(list, SensorHub.TYPE_ORIENTATION);
        // The first registered listener, called directly to report an accuracy change.
        SensorEventListener listener = shadowOf(list.getSystemService(SensorManager.class)).getListeners().get(0);

        listener.onAccuracyChanged(magneticField, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(list.getString(R.string.lowprec_title), dialogText(androidx.appcompat.R.id.alertTitle));
        // A second low report straight after, well inside the thirty seconds the test name gives,
        // adds no dialog.
        listener.onAccuracyChanged(magneticField, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void switchingOnChecksTheLocationSettingThenThePermission() {
        MainSensorsActivity list = openSensorList();
        Switch gps = row(list, SensorHub.TYPE_LOCATION).findViewById(R.id.switchButton);

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider off, the switch shows the turn-on-location message and stays
        // unchecked.
        gps.performClick();
        assertEquals(list.getString(R.string.needToTurnOnLocation), dialogText(android.R.id.message));
        assertFalse(gps.isChecked());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location on but the permission denied, the switch stays off and the permission is
        // requested with code 42; a denied result then shows its own message.
        gps.performClick();
        assertFalse(gps.isChecked());
        assertEquals(42, shadowOf(list).getLastRequestedPermission().requestCode);
        list.onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.locationPermissionDenied), dialogText(android.R.id.message));

        // A phone that gives no allowed-provider list at all counts as having location off.
        ShadowSettings.ShadowSecure.remove(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        gps.performClick();
        assertEquals(list.getString(R.string.needToTurnOnLocation), dialogText(android.R.id.message));
    }

    @Test
    public void fixesAreShownAndSentAsLatitudeAndLongitude() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainSensorsActivity list = openSensorList();
        View row = row(list, SensorHub.TYPE_LOCATION);
        streamWith(list, SensorHub.TYPE_LOCATION);
        // streamWith clicked this switch, and with the permission granted it stays on.
        assertTrue(((Switch) row.findViewById(R.id.switchButton)).isChecked());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The double coordinates arrive as OSC floats, so they compare equal to the float
        // literals.
        assertEquals(48.85f, next("/multisense/gps/latitude"));
        assertEquals(2.35f, next("/multisense/gps/longitude"));
        idleUntil(() -> text(row, R.id.txt_longitude).equals("2.35"));
        assertEquals("48.85", text(row, R.id.txt_latitude));
    }
}
