/*
 * Keeps one channel per supported sensor type, physical or virtual, and routes data into them.
 * Positive types are platform sensors fed through one SensorEventListener. Negative types are
 * virtual: fused orientation is computed by a ToggleController from the accelerometer, gyroscope
 * and magnetometer, location comes from a LocationController and the USB tracker from an
 * OrientationReader, and these push back through the SensorDataSink methods. start configures the
 * shared filter with the app's OSC host and port. reregister then works out which platform sensors
 * to listen to and starts or stops each controller to match the channels' enabled flags, so flag
 * changes take effect on the next reregister.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.collection.ArrayMap;

import common.multisense.core.osc.SensorFilter;
import edu.obbenia.multisense.Application.MultiSensApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects multiple physical sensors into a set of virtual sensors.
 */
public class SensorHub implements SensorDataSink {
    // Virtual sensor combining the ACCELEROMETER, GYROSCOPE and MAGNETIC_FIELD sensors
    public static final int TYPE_ORIENTATION = -100;

    // Other virtual sensors: location, the touch pad and the orientation read over USB
    public static final int TYPE_USB_TRACKER = -103;
    public static final int TYPE_LOCATION = -101;
    public static final int TYPE_PAD = -102;

    // Derived sensor controllers
    private LocationController locationController;
    private OrientationReader orientationReader;

    // The list of supported sensor types, physical and virtual ones.
    private static final int[] sensorTypes = new int[] {
            TYPE_LOCATION,
            TYPE_ORIENTATION,
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_AMBIENT_TEMPERATURE,
            TYPE_PAD,
            TYPE_USB_TRACKER
    };

    // SensorManager gateway to access sensors
    private SensorManager sensorManager;
    private SensorEventListener listener = null;

    // All supported and selected sensors (enabled or disabled)
    private Map<Integer, Sensor2> channels;
    private ArrayList<Sensor2> channelList;

    // Actively listening sensors out of all the selected ones
    private Map<Integer, Sensor> activeSensors;
    private ToggleController controller;
    private Context context;
    private MultiSensApplication app;
    private boolean running;
    private SensorFilter filter;
    /**
     * Single shared hub; the first Context passed to getInstance is the one kept.
     */
    private static SensorHub instance = null;

    private SensorHub(Context context) {
        this.context = context;
        this.app = (MultiSensApplication)context.getApplicationContext();
        init();
    }

    public static SensorHub getInstance(Context context) {
        if (instance == null) instance = new SensorHub(context);
        return instance;
    }

    private void init() {
        activeSensors = new ArrayMap<>();
        channels = new ArrayMap<>();
        channelList = new ArrayList<>();
        // One filter instance is handed to every channel and configured again in each start.
        filter = new SensorFilter();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        loadChannels();

        // virtual sensor controller
        controller = new ToggleController(context, this);

        // location reader
        locationController = new LocationController(context, this);

        // orientation reader
        orientationReader = new OrientationReader(context, this);
    }

    /**
     * Builds a channel for each entry of sensorTypes in that order, which is also the order
     * getChannels returns. Virtual types (zero or below) always count as available; a physical one
     * is available only when the device reports a default sensor for it.
     */
    private void loadChannels() {
        channels.clear();
        channelList.clear();
        for (int sensorType : sensorTypes) {
            boolean available = sensorType<=0 || sensorManager.getDefaultSensor(sensorType) != null;
            Sensor2 channel = new Sensor2(context, sensorType, available, filter);
            channels.put(sensorType, channel);
            channelList.add(channel);
        }
    }

    private void refreshActiveSensors() {
        activeSensors.clear();
        for (Map.Entry<Integer, Sensor2> entry : channels.entrySet()) {
            int type = entry.getKey();
            Sensor2 channel = entry.getValue();
            // Positive keys are physical sensors; negative keys other than the fused orientation
            // map to no platform sensor and are driven by their own controllers.
            if (type>0) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                // sensor could be null
                if (channel.isEnabled()) activeSensors.put(type, sensor);
            } else if (type==TYPE_ORIENTATION) {
                // is this an active virtual sensor?
                if (channel.isEnabled()) {
                    // Fused orientation needs all three sources, so they are added even when their
                    // own channels are disabled. Since keys are sensor types, a source already
                    // added for its own enabled channel is just replaced by the same entry.
                    activeSensors.put(Sensor.TYPE_ACCELEROMETER, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                    activeSensors.put(Sensor.TYPE_MAGNETIC_FIELD, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
                    activeSensors.put(Sensor.TYPE_GYROSCOPE, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
                }
            }
        }
    }

    /**
     * Does nothing if already running; the shared filter gets the app's OSC host and port before
     * any listener is registered.
     */
    public void start() {
        if (running) return;
        running = true;
        filter.configure(app.getOscHost(), app.getOscPort());
        reregister();
    }

    /**
     * Removes the platform listener first, then stops the three controllers; running is cleared
     * last, so reregister and handleAction do nothing afterwards.
     */
    public void stop() {
        if (!running) return;
        // stop listeners
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
        // stop virtual sensor controller
        controller.stop();
        locationController.stop();
        orientationReader.stop();
        running = false;
    }

    /**
     * Rebuilds the listener from scratch each time: the old one is unregistered, the active set is
     * recomputed, and a fresh handler is registered for every entry. Only a running hub acts. The
     * USB reader is started or stopped on every call; its start returns at once while already
     * connected.
     */
    public void reregister() {
        if (!running) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
        refreshActiveSensors();
        // register the listener for all active sensors
        listener = new SensorEventHandler();
        for (Map.Entry<Integer, Sensor> entry : activeSensors.entrySet()) {
            // Below KitKat nothing is registered, since this overload takes a max report latency
            // argument; events are asked for at the fastest rate and delivered without batching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sensorManager.registerListener(
                        listener,
                        entry.getValue(),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        0);
            }
        }
        for (Map.Entry<Integer, Sensor2> entry : channels.entrySet()) {
            entry.getValue().refresh();
        }
        // turn on/off combined sensor controller
        if (channels.get(TYPE_ORIENTATION).isEnabled() != controller.isRunning()) {
            if (channels.get(TYPE_ORIENTATION).isEnabled()) controller.start();
            else controller.stop();
        }
        // turn on/off location controller
        if (channels.get(TYPE_LOCATION).isEnabled() != locationController.isRunning()) {
            if (channels.get(TYPE_LOCATION).isEnabled()) locationController.start();
            else locationController.stop();
        }
        // turn on/off orientation reader
        if (channels.get(TYPE_USB_TRACKER).isEnabled()) orientationReader.start();
        else orientationReader.stop();
    }

    public List<Sensor2> getChannels() { return this.channelList; }

    /**
     * Receives every platform sensor event and fans it out; one event may reach both the
     * orientation controller and its own channel.
     */
    private class SensorEventHandler implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Float readings are widened to doubles, the type that channels and controllers take.
            double[] values = new double[event.values.length];
            for (int i = 0; i < event.values.length; ++i) values[i] = event.values[i];
            // physical sensors and virtual sensors are muxed here
            int type = event.sensor.getType();
            // Example: with orientation enabled and the accelerometer channel disabled, an
            // accelerometer event goes only to the controller; with both enabled it goes to both.
            Sensor2 channel = getCombinedChannel(type);
            if (channel!=null && channel.getType()==TYPE_ORIENTATION) controller.onSensorData(type, values);
            channel = getEnabledChannel(type);
            if (channel!=null) channel.setValues(values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // The accuracy change goes to the orientation channel when the sensor is one of its
            // three enabled sources, otherwise to the sensor's own channel if that is enabled; it
            // never reaches both.
            if (i<=SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                Sensor2 channel = getCombinedChannel(sensor.getType());
                if (channel !=null) channel.onAccuracyChanged(); else {
                    channel = getEnabledChannel(sensor.getType());
                    if (channel!=null) channel.onAccuracyChanged();
                }
            }
        }
    }

    /**
     * Ignored while stopped. Orientation resets the fusion controller, the USB tracker flushes the
     * reader so smoothing restarts from its latest sample, and other types do nothing.
     */
    public void handleAction(int actionType) {
        if (!running) return;
        if (actionType==TYPE_ORIENTATION) {
            controller.reset();
        } else if (actionType==TYPE_USB_TRACKER) {
            // flush buffer
            orientationReader.flush();
        }
    }

    /**
     * Returns the enabled orientation channel for its three source sensor types, otherwise null;
     * for any other type the result is null.
     */
    private Sensor2 getCombinedChannel(int physicalSensorType) {
        if (physicalSensorType==Sensor.TYPE_ACCELEROMETER ||
                physicalSensorType==Sensor.TYPE_MAGNETIC_FIELD ||
                physicalSensorType==Sensor.TYPE_GYROSCOPE) {
            Sensor2 channel = channels.get(TYPE_ORIENTATION);
            if (channel.isEnabled()) return channel;
        }
        return null;
    }

    /**
     * Looks the type up among the loaded channels and returns it only while enabled, otherwise
     * null.
     */
    private Sensor2 getEnabledChannel(int sensorEventType) {
        Sensor2 channel = channels.get(sensorEventType);
        if (channel.isEnabled()) return channel;
        return null;
    }

    /**
     * Called by the controllers and the USB reader; an int reported this way becomes the channel's
     * status, such as the reader's error message id.
     */
    @Override
    public void setChannelValue(int type, int i) {
        Sensor2 channel = getEnabledChannel(type);
        if (channel !=null) channel.setStatus(i);
    }

    @Override
    public void setChannelData(int type, double[] values) {
        Sensor2 channel = getEnabledChannel(type);
        if (channel !=null) channel.setValues(values);
    }
}
