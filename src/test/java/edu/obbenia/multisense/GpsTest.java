package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.sensors.SensorHub;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.release.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private LocationManager locations;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        locations = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void switchingOnChecksTheLocationSettingThenThePermission() {
        MainSensorsActivity list = TestSupport.openSensorList(9000);
        Switch gps = TestSupport.row(list, SensorHub.TYPE_LOCATION).findViewById(R.id.switchButton);

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.performClick();
        assertEquals(list.getString(R.string.needToTurnOnLocation), dialogMessage());
        assertFalse(gps.isChecked());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.performClick();
        assertFalse(gps.isChecked());
        assertEquals(42, shadowOf(list).getLastRequestedPermission().requestCode);
        list.onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.locationPermissionDenied), dialogMessage());

        // A phone that gives no allowed-provider list at all counts as having location off.
        ShadowSettings.ShadowSecure.remove(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        gps.performClick();
        assertEquals(list.getString(R.string.needToTurnOnLocation), dialogMessage());
    }

    @Test
    public void fixesAreShownAndSentAsLatitudeAndLongitude() throws Exception {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            View row = TestSupport.row(list, SensorHub.TYPE_LOCATION);
            TestSupport.streamWith(list, SensorHub.TYPE_LOCATION);
            assertTrue(((Switch) row.findViewById(R.id.switchButton)).isChecked());

            for (double[] fix : new double[][] {{48.85, 2.35}, {45.76, 4.84}}) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(fix[0]);
                location.setLongitude(fix[1]);
                shadowOf(locations).simulateLocation(location);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals((float) fix[0], osc.next("/multisense/gps/latitude"));
                assertEquals((float) fix[1], osc.next("/multisense/gps/longitude"));
                TextView longitude = row.findViewById(R.id.txt_longitude);
                TestSupport.idleUntil(() -> longitude.getText().toString().equals("" + fix[1]));
                assertEquals("" + fix[0], ((TextView) row.findViewById(R.id.txt_latitude)).getText().toString());
            }
        }
    }
}
