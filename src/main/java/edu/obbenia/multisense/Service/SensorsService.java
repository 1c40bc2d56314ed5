/*
 * Runs sensor tracking as a started service driven by action intents from MultiSensApplication and
 * from its own notification. onCreate fetches the application, the SensorHub instance and a
 * partial wake lock, which startTracking and stopTracking share. "start" starts the sensors,
 * enters the foreground with a notification, acquires the wake lock and tells the application's
 * listeners; "stop" undoes these and leaves the foreground. "update" re-registers the sensors and
 * "center" passes a sensor type to the hub. onDestroy also runs stopTracking.
 */
package edu.obbenia.multisense.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.sensors.SensorHub;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

public class SensorsService extends Service {
    public static final String TAG = SensorsService.class.getName();
    public SensorHub sensors;
    public MultiSensApplication app;

    public PowerManager.WakeLock wakeLock;

    public final Notification buildNotification() {
        // Android 26+ requires notifications to be grouped by channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // This channel id must equal the one passed to the builder below, or the notification
            // has no channel on Android 8 and later.
            final String channelId = "package edu.obbenia.multisense";
            final String channelName = "HeadTrackingService";

            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }

        // Action: click on the notification to open the app
        Intent mainIntent = new Intent(this, MainSensorsActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        // Action: click on the notification to stop the service
        Intent stopServiceIntent = new Intent(this, SensorsService.class);
        stopServiceIntent.setAction("stop");
        PendingIntent stopServicePendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8, starting a service from the background is restricted, so the stop
            // action starts it as a foreground service.
            stopServicePendingIntent = PendingIntent.getForegroundService(this, 0, stopServiceIntent, 0);
        } else {
            stopServicePendingIntent = PendingIntent.getService(this, 0, stopServiceIntent, 0);
        }

        NotificationCompat.Action stopServiceAction;
        // Tapping this action sends "stop" to onStartCommand, which runs stopTracking and leaves
        // the foreground.
        stopServiceAction = new NotificationCompat.Action(null, getText(R.string.notificationStopServiceAction), stopServicePendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "package edu.obbenia.multisense");
        builder.setContentTitle("MultiSense OSC");
        builder.setContentText(getText(R.string.notificationText));
        builder.setSmallIcon(R.drawable.ic_rosefinale);
        builder.setContentIntent(mainPendingIntent); // intent when clicking on the notification bar
        builder.addAction(stopServiceAction); // intent to stop

        return builder.build();
    }

    public final void startTracking() {
        sensors.start();
        // Notification id 1; the notification keeps the service in the foreground while tracking.
        startForeground(1, buildNotification());
        // Acquired with no timeout; held until stopTracking releases it.
        wakeLock.acquire();
        this.app.notifyListenersStarted();
    }

    public final void stopTracking() {
        sensors.stop();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, not only the tracking one.
        notificationManager.cancelAll();
        // stopTracking can run without a prior start, such as from onDestroy after a "stop", and
        // releasing a lock that is not held throws.
        if (wakeLock.isHeld()) wakeLock.release();
        this.app.notifyListenersStopped();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (MultiSensApplication) getApplication();
        this.sensors = SensorHub.getInstance(getApplicationContext());
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MultiSensOscTrack::HeadTrackerService");
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action becomes an empty string, which matches no branch below.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
        if (action.compareTo("center") == 0) {
            int sensorType = intent.getIntExtra("type", 0);
            // 0 is the default returned when the "type" extra is absent.
            if (sensorType == 0) {
                Log.e(TAG, "Missing sensorType extra.");
            } else {
                this.sensors.handleAction(sensorType);
            }
        } else if (action.compareTo("update") == 0) {
            this.sensors.reregister();
        } else if (action.compareTo("start") == 0) {
            startTracking();
        } else if (action.compareTo("stop") == 0) {
            stopTracking();
            // true also removes the foreground notification.
            stopForeground(true);
        }
        // If the system kills the service it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }
}
