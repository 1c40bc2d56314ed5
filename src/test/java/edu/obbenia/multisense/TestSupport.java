package edu.obbenia.multisense;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.sensors.Sensor2;
import app.sensors.SensorHub;
import app.usb.UsbSerialFragment;

import com.android.internal.view.menu.MenuBuilder;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializerAndParserBuilder;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Activities.WelcomeActivity;
import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the app's singletons reset, the path from the welcome screen, OSC received on loopback. */
final class TestSupport {
    private TestSupport() {
    }

    /** The app keeps its hub and USB controller in statics, which outlive one test's application. */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(SensorHub.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbSerialFragment.class, "instance", null);
        MultiSensApplication.running = false;
        // The phone's notification sound, which the list plays when streaming is switched
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static MultiSensApplication app() {
        return (MultiSensApplication) RuntimeEnvironment.getApplication();
    }

    /** Enters host and port on the welcome screen, presses Start and opens the sensor list it starts. */
    static MainSensorsActivity openSensorList(int port) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.ipET)).setText("127.0.0.1");
        ((EditText) welcome.findViewById(R.id.portET)).setText("" + port);
        welcome.findViewById(R.id.startBT).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(MainSensorsActivity.class, next).setup().get();
    }

    /** The options menu as the action bar builds it, its items' selections reaching the activity. */
    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        return menu;
    }

    /** The row of a channel type in the sensor list. */
    static View row(MainSensorsActivity list, int type) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        LinearLayout column = (LinearLayout) recycler.getChildAt(0);
        List<Sensor2> channels = SensorHub.getInstance(list).getChannels();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getType() == type) return column.getChildAt(i);
        }
        throw new AssertionError("no row for type " + type);
    }

    /** Switches the channel's row on and taps the off icon, then runs the service that starts. */
    static ServiceController<SensorsService> streamWith(MainSensorsActivity list, int type) {
        row(list, type).findViewById(R.id.switchButton).performClick();
        optionsMenu(list).performIdentifierAction(R.id.action_offBT, 0);
        return runService();
    }

    /** Creates the service and hands it the intents the app sent it, as the system would. */
    static ServiceController<SensorsService> runService() {
        ServiceController<SensorsService> service = Robolectric.buildService(SensorsService.class).create();
        deliver(service);
        return service;
    }

    /** Hands the running service the intents the app sent it since. */
    static void deliver(ServiceController<SensorsService> service) {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /** A sensor the phone has, for the hub to find. */
    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** An event of the sensor, sent to the listeners registered for it. */
    static void sendEvent(Sensor sensor, float... values) {
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build(), sensor);
    }

    /** Runs the main looper until the condition holds, for work posted from other threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** A UDP socket on loopback that decodes the OSC messages it receives. */
    static final class OscReceiver implements AutoCloseable {
        final DatagramSocket socket;

        OscReceiver() throws Exception {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(5000);
        }

        int port() {
            return socket.getLocalPort();
        }

        /** The next message, or null when none comes within the socket's timeout. */
        OSCMessage next() throws Exception {
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return (OSCMessage) new OSCSerializerAndParserBuilder().buildParser()
                    .convert(ByteBuffer.wrap(buffer, 0, packet.getLength()));
        }

        /** The first argument of the next message sent to the address, skipping others. */
        Object next(String address) throws Exception {
            for (OSCMessage message = next(); message != null; message = next()) {
                if (message.getAddress().equals(address)) return message.getArguments().get(0);
            }
            throw new AssertionError("nothing sent to " + address);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
