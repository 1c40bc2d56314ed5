/*
 * Turns text lines from the USB serial link into orientation samples for the hub's USB tracker
 * channel. start registers this object as a serial listener and asks for device permission. onData
 * then receives raw chunks, splits them at CRLF and parses each "#YPR=" line into three angles. It
 * smooths those angles through the sample buffers and pushes the result to the sink. Serial errors
 * reach the same channel as a status value.
 */
package app.sensors;

import android.content.Context;

import app.buffer.SampleBuffer;
import app.usb.UsbSerialFragment;

public class OrientationReader implements UsbSerialFragment.UsbListener {
    public final Context context;
    private UsbSerialFragment serial;
    /**
     * Holds text received but not yet ended by CRLF; it is written only in onData, which the
     * serial reader calls from its read thread.
     */
    private String buffer = "";
    private final SampleBuffer samples = new SampleBuffer();
    private final SampleBuffer smoothed = new SampleBuffer();
    private final SampleBuffer output = new SampleBuffer();
    private SensorDataSink sink;

    public OrientationReader(Context context, SensorDataSink virtualSensor) {
        this.context = context;
        sink = virtualSensor;
        serial = UsbSerialFragment.getInstance(context);
    }

    @Override
    public void onConnectionChanged(boolean b) {

    }

    @Override
    public void onError(int e) {
        sink.setChannelValue(SensorHub.TYPE_USB_TRACKER, e);
    }

    /**
     * Copies the latest raw sample into the smoothed buffer, so the next filter step starts from
     * it.
     */
    public void flush() {
        smoothed.set(samples.current());
    }

    @Override
    public void onData(byte[] data) {
        String line, s = new String(data);
        buffer += s;
        int i;
        // Every complete line in the buffer is consumed; a partial one waits for the next chunk.
        while ((i = buffer.indexOf("\r\n")) >= 0) {
            line = buffer.substring(0, i);
            buffer = buffer.substring(i+2);
            try {
                // extract ypr
                String[] p = line.split("#YPR=");
                // For "#YPR=10.5,-3.0,90.1" this gives {10.5, -3.0, 90.1}. A line without the
                // marker, or with fewer than three numbers, throws here or in the loop below, and
                // is printed and skipped.
                String[] ypr = p[1].split(",");
                double[] angles = new double[3];
                for(i = 0; i<3; ++i) angles[i] = Double.parseDouble(ypr[i]);
                samples.add(angles);
                // filtered orientation
                output.set(smoothed.filter(samples));
                double[] ypr_out = output.getValues();
                sink.setChannelData(SensorHub.TYPE_USB_TRACKER, ypr_out);
            } catch (Exception e) {
                System.out.print(line + " : ");
                System.out.println(e);
            }
        }
    }

    public void start() {
        if (isRunning()) return;
        serial.addListener(this);
        serial.requestPermission();
    }

    public boolean isRunning() {
        return serial.isConnected();
    }

    public void stop() {
        serial.removeListener(this);
        serial.disconnect();
    }
}
