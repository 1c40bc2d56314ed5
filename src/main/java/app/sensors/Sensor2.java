package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.util.Log;

import app.sensor.list.SensorListAdapter;
import common.multisense.core.osc.SensorFilter;
import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

/**
 * One channel of the sensor list: a physical or virtual sensor whose values are sent as OSC
 * floats, one address per axis, and shown in its row while a row holds it.
 */
public class Sensor2 {
    public static final String TAG = Sensor2.class.getName();

    private final Context context;
    private final int type;
    private final boolean available;
    private final SensorFilter filter;
    private boolean enabled = false;
    private double[] values;
    private String[] oscAddresses;
    private SensorListAdapter.SensorViewHolder holder;

    public Sensor2(Context context, int type, boolean available, SensorFilter filter) {
        this.context = context;
        this.type = type;
        this.available = available;
        this.filter = filter;
        refresh();
    }

    /**
     * Number of OSC addresses of a type, as the OSC address editor of the list saves them.
     */
    private static int getAxisCount(int type) {
        switch (type) {
            case SensorHub.TYPE_USB_TRACKER:
            case SensorHub.TYPE_ORIENTATION:
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD:
            case Sensor.TYPE_GYROSCOPE:
                return 3;
            case SensorHub.TYPE_LOCATION:
                return 2;
            case Sensor.TYPE_PROXIMITY:
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return 1;
            default:
                return 0;
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        switch (type) {
            case SensorHub.TYPE_LOCATION: return context.getString(R.string.sensorGps);
            case SensorHub.TYPE_ORIENTATION: return context.getString(R.string.sensorOrientation);
            case Sensor.TYPE_ACCELEROMETER: return context.getString(R.string.sensorAccelerometer);
            case Sensor.TYPE_MAGNETIC_FIELD: return context.getString(R.string.sensorMagneticField);
            case Sensor.TYPE_GYROSCOPE: return context.getString(R.string.sensorGyroscope);
            case Sensor.TYPE_PROXIMITY: return context.getString(R.string.sensorProximity);
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return context.getString(R.string.sensorAmbientTemperature);
            case SensorHub.TYPE_PAD: return context.getString(R.string.sensorPad);
            case SensorHub.TYPE_USB_TRACKER: return context.getString(R.string.sensorUsbTracker);
            default: return "" + type;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the OSC addresses again, so edited addresses are used from now on.
     */
    public void refresh() {
        MultiSensApplication app = (MultiSensApplication) context.getApplicationContext();
        String[] addresses = new String[getAxisCount(type)];
        for (int i = 0; i < addresses.length; ++i) addresses[i] = app.getOscAddress(type, i);
        oscAddresses = addresses;
    }

    /**
     * Keeps the values, sends each axis to its OSC address and shows them in the row.
     */
    public void setValues(double[] values) {
        this.values = values;
        String[] addresses = oscAddresses;
        for (int i = 0; i < addresses.length && i < values.length; ++i) filter.sendFloat(addresses[i], (float) values[i]);
        SensorListAdapter.SensorViewHolder row = holder;
        if (row != null) row.postSensorValues(this);
    }

    public double[] getValues() {
        return values;
    }

    public void onAccuracyChanged() {
        SensorListAdapter.SensorViewHolder row = holder;
        if (row != null) row.postLowPrecisionWarning(this);
    }

    /**
     * Shows the status, a string resource id, in an error dialog of the row.
     */
    public void setStatus(int status) {
        if (holder != null) holder.showErrorDialog(this, status);
    }

    public void setHolder(SensorListAdapter.SensorViewHolder holder) {
        this.holder = holder;
    }

    public void clearHolder() {
        this.holder = null;
    }

    /**
     * Values of a type that no row panel shows are only logged.
     */
    public void handleUndisplayedValues() {
        Log.d(TAG, "No panel shows the values of type " + type);
    }
}
