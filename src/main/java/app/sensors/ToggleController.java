package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Fuses the accelerometer, magnetometer and gyroscope into yaw, pitch and roll in degrees for the
 * combined channel. Accelerometer and magnetometer give the absolute orientation; the gyroscope,
 * integrated and high-passed, adds the quick turns they lag behind (a complementary filter).
 */
public class ToggleController {
    // Share of the integrated gyroscope kept at each gyroscope event
    public static final double GYRO_WEIGHT = 0.98;

    private final SensorDataSink sink;
    private boolean running = false;
    private float[] gravity;
    private float[] geomagnetic;
    private final double[] gyroTurn = new double[3];
    private long lastGyroTime;
    private double[] orientation;
    private double[] offset = new double[3];

    public ToggleController(Context context, SensorDataSink sink) {
        this.sink = sink;
    }

    public void start() {
        gravity = null;
        geomagnetic = null;
        orientation = null;
        lastGyroTime = 0;
        for (int i = 0; i < 3; ++i) gyroTurn[i] = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Makes the present orientation the zero.
     */
    public void reset() {
        if (orientation != null) offset = orientation.clone();
    }

    public void onSensorData(int type, double[] values) {
        if (!running) return;
        if (type == Sensor.TYPE_ACCELEROMETER) {
            gravity = toFloats(values);
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = toFloats(values);
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            long now = SystemClock.elapsedRealtimeNanos();
            double dt = lastGyroTime == 0 ? 0 : (now - lastGyroTime) / 1e9;
            lastGyroTime = now;
            // Device rates (rad/s) as yaw, pitch and roll rates
            double[] rates = {-values[2], -values[0], values[1]};
            for (int i = 0; i < 3; ++i) gyroTurn[i] = GYRO_WEIGHT * (gyroTurn[i] + rates[i] * dt);
        }
        if (gravity == null || geomagnetic == null) return;
        float[] rotation = new float[9];
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
        float[] angles = SensorManager.getOrientation(rotation, new float[3]);
        double[] fused = new double[3];
        double[] out = new double[3];
        for (int i = 0; i < 3; ++i) {
            fused[i] = Math.toDegrees(angles[i] + gyroTurn[i]);
            out[i] = wrapDegrees(fused[i] - offset[i]);
        }
        orientation = fused;
        sink.setChannelData(SensorHub.TYPE_ORIENTATION, out);
    }

    /**
     * The angle in (-180, 180].
     */
    private static double wrapDegrees(double angle) {
        double wrapped = angle % 360;
        if (wrapped > 180) wrapped -= 360;
        if (wrapped <= -180) wrapped += 360;
        return wrapped;
    }

    private static float[] toFloats(double[] values) {
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; ++i) floats[i] = (float) values[i];
        return floats;
    }
}
