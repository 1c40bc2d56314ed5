package app.sensors;

/**
 * Receives what the sensor controllers read: a status (a string resource id) or values for a
 * channel type.
 */
public interface SensorDataSink {
    void setChannelValue(int type, int status);

    void setChannelData(int type, double[] values);
}
