/*
 * Registers itself for GPS updates between start and stop, and forwards every fix to the sink
 * under the location channel type as a two-value array, latitude then longitude. The running flag
 * reflects only the last start or stop call. Status and provider callbacks are ignored.
 */
package app.sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Pushes the GPS fixes, as latitude and longitude, to the location channel while running.
 */
public class LocationController implements LocationListener {
    private final LocationManager locationManager;
    private final SensorDataSink sink;
    private boolean running = false;

    public LocationController(Context context, SensorDataSink sink) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sink = sink;
    }

    /**
     * The sensor list asks for the location permission before the channel can be enabled.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // Zero minimum time and distance ask for every fix, and removeUpdates in stop needs this
        // same listener instance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // Set after the request, so a request that throws leaves the flag false.
        running = true;
    }

    public void stop() {
        locationManager.removeUpdates(this);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onLocationChanged(Location location) {
        sink.setChannelData(SensorHub.TYPE_LOCATION, new double[] {location.getLatitude(), location.getLongitude()});
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
