/*
 * Lets the user pick a USB serial device and a baud rate, then connect or disconnect through the
 * terminal fragment. onCreate fills the spinner from usbManager.listDevices in list order, so a
 * spinner position indexes the devices list directly. It then wires the start/stop button and the
 * baud rate radio group. The connected flag drives toggleConnection. onStop closes the link
 * through usbManager and clears that flag, so the flag and the button text agree again.
 */
package edu.obbenia.multisense.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.usb.UsbSerialFragment;

import edu.obbenia.multisense.Fragment.Terminal_Fragment;
import edu.obbenia.multisense.release.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to select a USB device and its baud rate, and to start or stop the connection
 */
public class UsbTrackerSettingsActivity extends AppCompatActivity {
    /**
     * Obtained in onCreate; setupBaudRateSelection, setBaudRate and onStop all call it, so each
     * needs onCreate to have run first.
     */
    private UsbSerialFragment usbManager;
    private Button startStopButton;
    private boolean deviceFound = false;
    /**
     * Inverted by each press in toggleConnection and reset to false in onStop.
     */
    private boolean connected = false;
    private ArrayList<UsbSerialFragment.DeviceInfo> devices;
    private Spinner deviceSpinner;

    /**
     * Create baud rate radio button event listener
     */
    public void setupBaudRateSelection() {
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                int baudRate;
                // Maps the checked radio id to its rate, e.g. rb_19200 gives 19200. Any other id
                // shows a toast and returns without changing the rate.
                switch (id) {
                    case R.id.rb_2400:
                        baudRate = 2400;
                    break;
                    case R.id.rb_9600:
                        baudRate = 9600;
                    break;
                    case R.id.rb_19200:
                        baudRate = 19200;
                    break;
                    case R.id.rb_57600:
                        baudRate = 57600;
                    break;
                    case R.id.rb_115200:
                        baudRate = 115200;
                    break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.usbBaud, Toast.LENGTH_SHORT).show();
                        return;
                }
                setBaudRate(baudRate);
            }
        });

//       Checking the button corresponding to the current baudrate
        int radioRessourceId = 0;
        // Preselects the button for the rate usbManager already holds. A rate outside the five
        // values returns early and leaves every button unchecked. Because the listener above is
        // already set, checking the button here passes the same rate back through setBaudRate.
        switch (usbManager.getBaudRate()) {
            case 2400:
                radioRessourceId = R.id.rb_2400;
            break;
            case 9600:
            radioRessourceId = R.id.rb_9600;
            break;
            case 19200:
                radioRessourceId = R.id.rb_19200;
            break;
            case 57600:
                radioRessourceId = R.id.rb_57600;
            break;
            case 115200:
                radioRessourceId = R.id.rb_115200;
            break;
            default:
                return;
        }
        ((RadioButton)findViewById(radioRessourceId)).setChecked(true);
    }

    /**
     * Function to configure the baud rate when the button is changed
     * @param baudRate
     */
    public void setBaudRate(int baudRate) {
        usbManager.setBaudRate(baudRate);
    }

    /**
     * Function to undergo to the usb connection
     */
    private void toggleConnection() {
        Terminal_Fragment terminal = (Terminal_Fragment) getSupportFragmentManager().findFragmentById(R.id.terminal_fragment);
        // The flag is inverted before acting, so true here means this press starts the connection.
        connected = !connected;
        if(connected){
            // Spinner positions match devices indices because the labels were added in list order,
            // e.g. position 1 is devices.get(1).
            int position = deviceSpinner.getSelectedItemPosition();
            terminal.showStatus(devices.get(position).deviceId, "usbDevice");
            startStopButton.setText(R.string.bt_start_stop_stateStarted);
        } else {
            terminal.disconnect();
            startStopButton.setText(R.string.bt_start_stop_stateStopped);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_usb);
        deviceSpinner = findViewById(R.id.usbDevices);
        startStopButton = findViewById(R.id.bt_start_stop);

        usbManager = UsbSerialFragment.getInstance(this);
        // A null result is handled by the else branch below as no device connected.
        this.devices = usbManager.listDevices();

        List<String> listItems=new ArrayList<>();
//        Fill the device selector spinner
        if(devices != null) {
            for(UsbSerialFragment.DeviceInfo deviceInfo : devices) {
                listItems.add(deviceInfo.manufacturer+" ("
                        +deviceInfo.name+":"
                        +deviceInfo.manufacturer+")");
                deviceFound = true;
            }

        } else {
            // The placeholder is added only for a null list. An empty list leaves the spinner
            // empty and deviceFound false, so the button is disabled in both cases.
            listItems.add(" No device connected ");
            Toast.makeText(this, R.string.noDevice, Toast.LENGTH_SHORT).show() ;
            deviceFound = false;
        }

        ArrayAdapter<String> adapter= new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, listItems);
        deviceSpinner.setAdapter(adapter);

//        Configure start/stop
        if (!deviceFound) {
            // No click listener is set here, so toggleConnection only runs when at least one
            // device was listed.
            startStopButton.setEnabled(false);
        } else {
            deviceFound = true;
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleConnection();
                }
            });
        }
        setupBaudRateSelection();
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceFound = false;
    }

    @Override
    public void onStop() {
        // The USB connection is closed whenever the activity stops, and the button shows so.
        usbManager.disconnect();
        // Clearing the flag makes the next button press connect rather than disconnect.
        connected = false;
        startStopButton.setText(R.string.bt_start_stop_stateStopped);
        super.onStop();
    }
}
