package edu.obbenia.multisense.Activities;

import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.multisense.core.DialogHelper;
import common.multisense.core.activity.BaseActivity;
import app.sensor.list.SensorListAdapter;

import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

/**
 * Activity that allows to configure the sensors
 */

public class MainSensorsActivity extends BaseActivity implements MultiSensApplication.Listener {

    //    declaring variables
    private MultiSensApplication app;
    private SensorListAdapter sensorAdapter;
    private MenuItem onMenuItem;
    private MenuItem offMenuItem;

    /**
     * Method that change the icone of the bluetooth (on or off)
     *
     * @param onState if true icone on
     */
    private void setMenuVisibility(boolean onState) {
        // The menu items stay null until onCreateOptionsMenu has run. onResume and running-state
        // callbacks can arrive before that, so each item is checked first.
        if (onMenuItem != null) {
            onMenuItem.setVisible(onState);
        }

        if (offMenuItem != null) {
            offMenuItem.setVisible(!onState);
        }
    }

    /**
     * Method that launch a sound
     */
    private void playSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        r.play();
    }

    /**
     * Method that is call when the bluetooth change state
     *
     * @param isRunning a boolean that is true if we run, false if we stop
     */
    @Override
    public void onRunningChanged(boolean isRunning) {
        // Only one icon is visible at a time: the on icon while the service is running, the off
        // icon while it is stopped.
        setMenuVisibility(isRunning);
    }

    /**
     * Method that is call when the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//      Getting application information
        app = (MultiSensApplication) getApplication();

//      Configuring the linear view
        setContentView(R.layout.list_sensors);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(sensorAdapter = new SensorListAdapter(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Method that create the menu
     *
     * @param menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are looked up after inflation. Their first visibility comes from the service
        // state at the moment the menu is built.
        getMenuInflater().inflate(R.menu.menu, menu);
        onMenuItem = menu.findItem(R.id.action_onBT);
        offMenuItem = menu.findItem(R.id.action_offBT);
        setMenuVisibility(app.getRunning());

        //      Inner class for BT on/off icon
        MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Both items share this listener and are told apart by equality with the stored
                // items. Any other item is ignored but still reported as handled by returning
                // true.
                if (onMenuItem.equals(menuItem)){
                    // you got an on click event for 'on'
                    playSound();
//                  Someone have turn on the bluetooth connection, so turn it off
                    app.stopSensorsService();
                } else if (offMenuItem.equals(menuItem)) {
                    // you got an on click event for 'off'
                    playSound();
//                  Someone have turn off the bluetooth connection, so turn it on
                    app.startSensorsService();
                }
                return true;
            }
        };

//        Setting the listener
        offMenuItem.setOnMenuItemClickListener(menuItemListener);
        onMenuItem.setOnMenuItemClickListener(menuItemListener);
        return true;
    }

    //    Lifecycle of an activity
    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so running-state callbacks reach this activity
        // only while it is in the foreground.
        app.removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Only request code 42 is handled. It must match the code passed when the permission
            // was requested.
            case 42:
                // A cancelled request gives empty arrays and is treated like a denial, so the
                // dialog is shown in that case too.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    return;
                } else {
                    // permission denied
                    DialogHelper.showDialog(this, getString(R.string.locationPermissionDenied), "GPS permission");
                }
            default:
                return;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();
        app.addListener(this);
        // No callbacks arrive while paused, so the icons are resynced with the current running
        // state here.
        setMenuVisibility(app.getRunning());
    }

}
