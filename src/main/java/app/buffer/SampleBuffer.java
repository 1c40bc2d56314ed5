package app.buffer;

/**
 * Holds one sample of values; as a filter it moves its values toward the newest sample of
 * another buffer.
 */
public class SampleBuffer {
    // Weight of the newest sample in each filter step
    public static final double SMOOTHING = 0.5;

    private double[] values;

    public void add(double[] sample) {
        set(sample);
    }

    public double[] current() {
        return values;
    }

    public void set(double[] sample) {
        values = sample == null ? null : sample.clone();
    }

    /**
     * Moves these values toward the newest of the samples (starting at it) and returns them.
     */
    public double[] filter(SampleBuffer samples) {
        double[] sample = samples.current();
        if (values == null || values.length != sample.length) {
            set(sample);
        } else {
            for (int i = 0; i < values.length; ++i) values[i] += SMOOTHING * (sample[i] - values[i]);
        }
        return values.clone();
    }

    public double[] getValues() {
        return values;
    }
}
