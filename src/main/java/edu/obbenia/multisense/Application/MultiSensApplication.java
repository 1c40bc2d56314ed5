/*
 * Keeps app-wide state for the sensor service: the OSC host and port, whether a service start was
 * requested, a static running flag and a list of listeners. Start, update, center and stop
 * requests reach SensorsService as intents with action strings. The service calls back
 * notifyListenersStarted or notifyListenersStopped, which set running and pass the new state to
 * each listener. OSC addresses use keys built from sensor type and index; a string resource of the
 * same name gives the default and a saved preference of that name overrides it.
 */
package edu.obbenia.multisense.Application;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import edu.obbenia.multisense.Service.SensorsService;

import java.util.ArrayList;

public class MultiSensApplication extends Application {
    public static final String TAG = MultiSensApplication.class.getName();

    public interface Listener {
        void onRunningChanged(boolean running);
    }

    /**
     * Created in onCreate; nothing stops a listener from being added twice, and it is then called
     * once per entry.
     */
    public ArrayList<Listener> listeners;

    public String oscHost;
    public int oscPort;
    public boolean serviceStarted = false;
    /**
     * Static, so the value is shared by every instance; only the two notify methods change it.
     */
    public static boolean running = false;


    public void saveOscAddress(int sensorType, int index, String value) {
        // Example: type 3, index 0 gives key "oscAddress3_0"; type -2, index 1 gives
        // "oscAddress_2_1", so the key never holds a minus sign.
        String varSuffix = sensorType >= 0 ? sensorType+"" : "_"+Math.abs(sensorType);
        final String oscAddress = "oscAddress"+varSuffix+"_"+index;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(oscAddress, value);
        // apply writes to disk asynchronously; resolveOscAddress sees the new value at once
        // through the same preferences object.
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.listeners = new ArrayList<>();
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public void startSensorsService() {
        final Intent intent = new Intent(this, SensorsService.class);
        intent.setAction("start");
        startService(intent);
        // Records only that a start was requested; whether the sensors really run is reported
        // later through notifyListenersStarted.
        this.serviceStarted = true;
    }

    public void updateSensorsService() {
        final Intent intent = new Intent(this, SensorsService.class);
        intent.setAction("update");
        startService(intent);
        this.serviceStarted = true;
    }


    public void stopSensorsService() {
        final Intent intent = new Intent(this, SensorsService.class);
        stopService(intent);
        this.serviceStarted = false;
    }

    public void centerSensor(int sensorType) {
        // The intent is sent whatever serviceStarted says; the service only logs a sensor type of
        // 0 and does nothing else with it.
        if (!this.serviceStarted) Log.e(TAG, "Cannot center sensor : service not started.");
        final Intent intent = new Intent(this, SensorsService.class);
        intent.setAction("center");
        intent.putExtra("type", sensorType);
        startService(intent);
    }

    public String getOscHost() {
        return this.oscHost;
    }

    public String getOscAddress(int sensorType, int index) {
        return resolveOscAddress(sensorType, index, false);
    }

    public String resolveOscAddress(int sensorType, int index, boolean skipPreferences) {
        String varSuffix = sensorType >= 0 ? sensorType+"" : "_"+Math.abs(sensorType);
        final String oscAddress = "oscAddress"+varSuffix+"_"+index;
        final String packageName = getPackageName();
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws, which selects the "???" fallback below.
        final int resId = getResources().getIdentifier(oscAddress, "string", packageName);
        String baseAddress;
        try {
            baseAddress = getString(resId);
        } catch (Exception e) {
            System.out.println(e);
            baseAddress = "???";
        }
        // Passing true gives the built-in default and ignores any value saved by saveOscAddress.
        if (skipPreferences) return baseAddress;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved preference under the same key wins; otherwise the resource default, or "???", is
        // kept.
        baseAddress = prefs.getString(oscAddress, baseAddress);

        return baseAddress;
    }

    public int getOscPort() {
        return this.oscPort;
    }

    public boolean getRunning() {
        return this.running;
    }
    public void notifyListenersStarted() {
        this.running = true;
        for (Listener listener: this.listeners) {
            // An exception from one listener is printed and the loop goes on to the rest.
            try {
                listener.onRunningChanged(true);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public void notifyListenersStopped() {
        this.running = false;
        for (Listener listener : this.listeners) {
            try {
                listener.onRunningChanged(false);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public void setOscHost(String oscHost) {
        this.oscHost = oscHost;
    }

    public void setOscPort(int oscPort) {
        this.oscPort = oscPort;
    }
}
