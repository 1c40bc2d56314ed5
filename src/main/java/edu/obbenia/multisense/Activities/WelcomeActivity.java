package edu.obbenia.multisense.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import common.multisense.core.activity.BaseActivity;

import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

public class WelcomeActivity extends BaseActivity{
    private MultiSensApplication app;
    private Button startButton;
    private EditText ipEditText;
    private EditText portEditText;
    private TextView usageTextView;

    /**
     * Fetches view defs
     */
    private void findViews(){
        ipEditText = findViewById(R.id.ipET);
        portEditText = findViewById(R.id.portET);
        usageTextView = findViewById(R.id.usageTV);
        TextView bottomLine = findViewById(R.id.bottom_line1);
    }

    /**
     * Listener for Start button. Tries to apply user configuration on the OSC sender and if data is correctly set, direct
     * user to the sensor list
     */
    private final View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
//          Intent and view list
            Context context = v.getContext();
            Intent intent = new Intent(context, MainSensorsActivity.class);
        String IP = ipEditText.getText().toString();
            // -1 marks a missing or non-numeric port, which validateInput rejects like any value
            // outside 1 to 65535.
            int port = -1;
        try {
                port = Integer.parseInt(portEditText.getText().toString());
        } catch (NumberFormatException e) {
            //port will remain -1
        }
        // The settings are saved and the sensor list opened only if validation passes. Otherwise
        // the exception message is shown in a dialog.
        try {
                validateInput(IP, port);
                persistSettings(IP, port);
                startActivity(intent);
        } catch (Exception e) {
                showAlertDialog(e.getMessage());
        }
    }
    };

    /**
     * Generic listener for all input fields that shows usage textview depending on the focus state
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the IP and port fields show usage text, and focus on any other view returns
            // early. Losing focus hides the text for any view.
            if (hasFocus)
        {
            switch (v.getId())
                {
                    case R.id.portET:
                        usageTextView.setText(getString(R.string.usageTVPort));
                    break;

                    case R.id.ipET:
                        usageTextView.setText(getString(R.string.usageTVIP));
                        break;

                    default:
                        return;
        }
                usageTextView.setVisibility(View.VISIBLE);
    }
            else
            {
                usageTextView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Tries to validate input from the edit texts and throws and exception containing all the error strings
     */
    private void validateInput(String IP, int port) throws Exception {
        // The messages are concatenated so all problems appear in one dialog. For example, an
        // empty IP and a bad port show both strings, IP first.
        String errorString = "";
        // Any non-empty text is accepted as the host.
        if (IP.isEmpty())
        {
            errorString += getString(R.string.IPEmpty);
    }

        if (port < 1 || port > 65535)
    {
            errorString += getString(R.string.InvalidPort);
        }

        if (!errorString.isEmpty())
        {
            throw new Exception(errorString);
    }
    }

    /**
     * Retrieves the persisted parameters (if any) from the preference manager and set the text in the
     * corresponding edit text
     */
    private void loadSavedSettings()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each field is filled only if its key exists, so on first launch the layout's defaults
        // remain.
        if (sharedPreferences.contains("pref_ip"))
        {
            ipEditText.setText(sharedPreferences.getString("pref_ip", ""));
    }
        if (sharedPreferences.contains("pref_port"))
{
            // The port is stored as a string by persistSettings, so it is read back with
            // getString.
            portEditText.setText(sharedPreferences.getString("pref_port", ""));
        }
    }

    /**
     * Shows an alert dialog with an OK button and the message passed as parameter. The title of
     * the dialog is taken from the string resources.
     */
    private void showAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.AlertTitle));
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Persists the valid entered data and passes them to the application
     */
    private void persistSettings(String IP, int port)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_ip", IP);
        editor.putString("pref_port", Integer.toString(port));
        // The application fields are set right after, so the screens opened next read the new host
        // and port from the application.
        editor.apply();
        MultiSensApplication application = (MultiSensApplication) getApplication();
        application.setOscHost(IP);
        application.setOscPort(port);
    }

    /**
     * Links listeners with components of this activity. E.g. when the start button is clicked, the
     * start click listener will take care of this event
     */
    private void bindListeners()
    {
        startButton.setOnClickListener(startClickListener);
        ipEditText.setOnFocusChangeListener(focusListener);
        portEditText.setOnFocusChangeListener(focusListener);
    }

    @Override
    public void onBackPressed()
    {
        // Leaving the welcome screen with back stops the sensors service before closing.
        app.stopSensorsService();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        app = (MultiSensApplication) getApplication();
        startButton = findViewById(R.id.startBT);
        // findViews must run before bindListeners and loadSavedSettings, which both use the edit
        // texts.
        findViews();

        bindListeners();
        loadSavedSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem offMenuItem = menu.findItem(R.id.action_offBT);
        MenuItem onMenuItem = menu.findItem(R.id.action_onBT);
        // The menu resource is shared with the sensor list, but the Bluetooth on/off icons are
        // hidden on this screen.
        offMenuItem.setVisible(false);
        onMenuItem.setVisible(false);
        return true;
    }
}
