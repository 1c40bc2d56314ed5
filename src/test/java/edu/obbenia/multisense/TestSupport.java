package edu.obbenia.multisense;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.hardware.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import app.sensors.*;
import app.usb.UsbSerialFragment;

import com.android.internal.view.menu.MenuBuilder;
import com.illposed.osc.*;

import edu.obbenia.multisense.Activities.*;
import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.Service.SensorsService;
import edu.obbenia.multisense.release.R;

import java.net.*;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the app's singletons reset, the path from the welcome screen, OSC received. */
@RunWith(RobolectricTestRunner.class)
abstract class TestSupport {
    /** A UDP socket on loopback where the app under test sends its OSC messages. */
    DatagramSocket osc;

    /** The app keeps its hub and USB controller in statics, which outlive one test's application; each test gets a socket. */
    @Before
    public void resetSingletons() throws Exception {
        ReflectionHelpers.setStaticField(SensorHub.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbSerialFragment.class, "instance", null);
        MultiSensApplication.running = false;
        // The phone's notification sound, which the list plays when streaming is switched
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        osc = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        osc.setSoTimeout(5000);
    }

    @After
    public void closeReceiver() {
        osc.close();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    static MultiSensApplication app() {
        return (MultiSensApplication) RuntimeEnvironment.getApplication();
    }

    /** Enters the receiver's host and port on the welcome screen, presses Start and opens the sensor list it starts. */
    MainSensorsActivity openSensorList() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.ipET)).setText("127.0.0.1");
        ((EditText) welcome.findViewById(R.id.portET)).setText("" + osc.getLocalPort());
        welcome.findViewById(R.id.startBT).performClick();
        return Robolectric.buildActivity(MainSensorsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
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

    /** The channel's row, scrolled into view and laid out. */
    static View row(MainSensorsActivity list, int type) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        List<Sensor2> channels = SensorHub.getInstance(list).getChannels();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getType() != type) continue;
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            return rows.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row for type " + type);
    }

    /** Switches the channel's row on and taps the off icon, then runs the service that starts. */
    static ServiceController<SensorsService> streamWith(MainSensorsActivity list, int type) {
        row(list, type).findViewById(R.id.switchButton).performClick();
        optionsMenu(list).performIdentifierAction(R.id.action_offBT, 0);
        return runService();
    }

    static ServiceController<SensorsService> runService() {
        ServiceController<SensorsService> service = Robolectric.buildService(SensorsService.class).create();
        deliver(service);
        return service;
    }

    /** Hands the running service the intents the app sent it since, as the system would. */
    static void deliver(ServiceController<SensorsService> service) {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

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

    /** The next OSC message received, or null when none comes within the socket's timeout. */
    OSCMessage next() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            osc.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return (OSCMessage) new OSCSerializerAndParserBuilder().buildParser()
                .convert(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
    }

    /** The first argument of the next message sent to the address, skipping others. */
    Object next(String address) throws Exception {
        for (OSCMessage message = next(); message != null; message = next()) {
            if (message.getAddress().equals(address)) return message.getArguments().get(0);
        }
        throw new AssertionError("nothing sent to " + address);
    }
}
