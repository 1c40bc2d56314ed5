package common.multisense.core.osc;

import android.util.Log;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends OSC messages over UDP to the configured host and port. Sending runs on a worker thread,
 * as Android refuses network access on the UI thread; messages keep their order.
 */
public class SensorFilter {
    public static final String TAG = SensorFilter.class.getName();

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private OSCPortOut port;

    /**
     * Sets the destination of the following messages.
     */
    public void configure(String host, int portNumber) {
        sender.execute(() -> {
            try {
                if (port != null) port.close();
                port = new OSCPortOut(InetAddress.getByName(host), portNumber);
            } catch (Exception e) {
                port = null;
                Log.e(TAG, "Cannot send to " + host + ":" + portNumber, e);
            }
        });
    }

    public void sendFloat(String address, float value) {
        send(address, value);
    }

    public void sendBoolean(String address, boolean value) {
        send(address, value);
    }

    private void send(String address, Object value) {
        sender.execute(() -> {
            if (port == null) return;
            try {
                port.send(new OSCMessage(address, List.of(value)));
            } catch (Exception e) {
                Log.e(TAG, "Cannot send " + address, e);
            }
        });
    }
}
