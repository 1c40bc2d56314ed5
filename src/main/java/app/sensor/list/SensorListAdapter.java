/*
 * Shows one row per channel in the SensorHub singleton's channel list, each row with an enable
 * switch, an expandable detail panel and an editor for the channel's OSC addresses. Binding hands
 * the row's holder to its Sensor2 through setHolder, and recycling takes it back with clearHolder.
 * The holder's post methods run value and warning updates through a Handler made on the thread
 * that built the holder. Turning a switch sets the channel's enabled flag and then asks the
 * application to refresh its sensor service. The GPS row must also pass a location-provider check
 * and a fine-location permission check before it can be turned on. Item count and item lookup both
 * read the live channel list on every call, so a bound position stays meaningful only while that
 * list keeps its order.
 */
package app.sensor.list;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import common.multisense.core.DialogHelper;
import app.sensors.Sensor2;
import app.sensors.SensorHub;

import app.usb.UsbSerialFragment;

import edu.obbenia.multisense.Activities.PadActivity;
import edu.obbenia.multisense.Activities.UsbTrackerSettingsActivity;
import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

import java.util.Locale;

/**
 * Adapter over the SensorHub channel list; it keeps no list of its own and reads the hub on each
 * lookup.
 */
public class SensorListAdapter extends RecyclerView.Adapter<SensorListAdapter.SensorViewHolder> {

    /**
     * Application context of the activity, used for system services, permission checks, hub
     * lookups and starting activities, which is why those intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    public final Context context;
    /**
     * Kept because permission requests need an Activity; it is also handed to every holder so its
     * dialogs have a window to attach to.
     */
    public final Activity activity;


    public SensorListAdapter(Activity activity) {
        context = activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Returns the current fine-location grant. When the permission is missing it starts a system
     * request with code 42 and returns false at once, so the caller treats the switch-on as
     * refused; the user's answer comes back later through the activity, and the switch must be
     * turned on again once the permission is granted.
     */
    public boolean ensureLocationPermission() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            //request permission
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 42);
        }
        return hasPermission;
    }

    /**
     * Every listener made here captures the bound position and looks the channel up again when it
     * fires, so each event acts on whatever channel sits at that index at that moment.
     */
    @Override
    public void onBindViewHolder(final SensorViewHolder holder, final int position) {
        // Bind data to the holder
        getSensor(position).setHolder(holder);
        // The holder is linked to the channel before any view is filled.
        holder.getItemName().setText(getSensor(position).getName());

        // Only available channels get listeners; unavailable ones fall to the else branch and are
        // left with the state text and a disabled switch.
        if (getSensor(position).isAvailable()) {
            // The listener from an earlier bind is dropped before the checked state is set, so it
            // cannot fire for the channel this row showed before.
            holder.getSwitch().setOnCheckedChangeListener(null);
            holder.getSwitch().setChecked(getSensor(position).isEnabled());
            holder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                /**
                 * Enable or disable the sensor when the switch is toggled.
                 * @param compoundButton the button that was toggled
                 * @param b if it is toggled the value will true, false otherwise
                 */
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The GPS row's checks run only when switching it on; switching it off
                    // always goes through.
                    if(getSensor(position).getType() == SensorHub.TYPE_LOCATION && b) {
                        // When location is off, a dialog is shown and the switch is set back to
                        // off. That setChecked call runs this listener again with b false, which
                        // takes the switch-off path below: the settings button is re-enabled, the
                        // channel is disabled and the service is refreshed, all before this
                        // return.
                        if (!canUseGps(SensorListAdapter.this)) {
                            holder.showGpsDisabledDialog();
                            compoundButton.setChecked(false);
                            return;
                        } else if (!ensureLocationPermission()) {
                            compoundButton.setChecked(false);
                            return;
                        }
                    }
                    // The settings button can be used only while the channel is off.
                    holder.getSettingsButton().setEnabled(!b);

                    // The channel's flag is set before the service refresh is requested, so the
                    // refresh runs after the new state is in place.
                    getSensor(position).setEnabled(b);
                    MultiSensApplication app = (MultiSensApplication) getContext(SensorListAdapter.this).getApplicationContext();
                    app.updateSensorsService();
                }
            });

            // Clears the state text that an unavailable row may have left on this reused holder.
            holder.getSwitch().setText("");
            // The pad row has no switch. Tapping it opens PadActivity instead.
            holder.getSwitch().setVisibility(getSensor(position).getType() == SensorHub.TYPE_PAD ? View.GONE : View.VISIBLE);

            // The menu was hidden just above, so the check that follows always takes the else
            // branch, and setExpanded(false) also turns the arrow back to 0 degrees for a reused
            // row.
            holder.setExpandedMenuVisible(false);
            if(holder.getExpandedMenu().getVisibility() == View.VISIBLE) {
                holder.setExpanded(true);
            } else {
                holder.setExpanded(false);
            }

            // Tapping the header first flips the menu open or closed and then chooses the detail
            // panel for the channel type. Cases that return skip the two hide calls after the
            // switch, which keeps their own panel visible.
            holder.getSensorTypeLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When you click on the menu, the content will be shown
                    holder.toggleExpanded();
                    switch(getSensor(position).getType()) {
                        case Sensor.TYPE_PROXIMITY:
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                            holder.setProximityVisible(true);
                            holder.setOtherSensorVisible(false);
                            holder.setGpsVisible(false);
                            break;
                        case SensorHub.TYPE_USB_TRACKER:
                            holder.setProximityVisible(false);
                            holder.setOtherSensorVisible(false);
                            holder.setGpsVisible(false);
                            holder.setOrientationVisible(false);
                            holder.setUsbHtVisible(true);
                            holder.setModifyOscVisible(true);
                            // A null device list means no USB device. Both USB controls are then
                            // hidden and a dialog is shown, and a switch that is already on is
                            // made unclickable so it can't be toggled from this row.
                            if (UsbSerialFragment.getInstance(getContext(SensorListAdapter.this)).listDevices() == null) {
                                holder.setUsbHtVisible(false);
                                holder.setModifyOscVisible(false);
                                if (holder.getSwitch().isChecked())
                                    holder.getSwitch().setClickable(false);
                                holder.showNoDeviceDialog();
                            } else {
                                // The settings and centering handlers are wired only when a device
                                // is listed.
                                holder.getSettingsButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent usb = new Intent(getContext(SensorListAdapter.this), UsbTrackerSettingsActivity.class);
                                        usb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //allow using startActivity outside of an Activity
                                        getContext(SensorListAdapter.this).startActivity(usb);
                                    }
                                });
                                holder.getUsbOffsetButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((MultiSensApplication) getContext(SensorListAdapter.this).getApplicationContext()).centerSensor(SensorHub.TYPE_USB_TRACKER);
                                    }
                                });
                            }
                            // Returning here skips the trailing setUsbHtVisible(false), which
                            // would hide the panel that was just shown.
                            return;
                        case SensorHub.TYPE_LOCATION:
                            holder.setGpsVisible(true);
                            holder.setProximityVisible(false);
                            holder.setOtherSensorVisible(false);
                            break;
                        case SensorHub.TYPE_ORIENTATION:
                            holder.setOrientationVisible(true);
                            holder.setGpsVisible(false);
                            holder.setOtherSensorVisible(false);
                            holder.setProximityVisible(false);
                            holder.setUsbHtVisible(false);
                            // The offset button asks the application to center the orientation
                            // channel.
                            holder.getOffsetButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((MultiSensApplication) view.getContext().getApplicationContext()).centerSensor(SensorHub.TYPE_ORIENTATION);
                                }});

                            // Returning here keeps the orientation panel shown.
                            return;
                        case SensorHub.TYPE_PAD:
                            holder.setOrientationVisible(false);
                            holder.setProximityVisible(false);
                            holder.setOtherSensorVisible(false);
                            holder.setGpsVisible(false);
                            holder.setModifyOscVisible(false);
                            holder.setUsbHtVisible(false);
                            // The pad row opens PadActivity on every tap, after the menu has
                            // already been toggled above.
                            Intent padSettings = new Intent(getContext(SensorListAdapter.this), PadActivity.class);
                            padSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //allow using startActivity outside of an Activity
                            getContext(SensorListAdapter.this).startActivity(padSettings);
                            return;
                        // The accelerometer falls through to default. Any type not listed uses the
                        // generic x/y/z panel.
                        case Sensor.TYPE_ACCELEROMETER:
                        // Accelerometer and any unlisted type show the generic panel, then fall to
                        // the common hides below.
                        default:
                            holder.setOtherSensorVisible(true);
                            holder.setGpsVisible(false);
                            holder.setProximityVisible(false);
                            break;
                    }
                    // Reached only by the cases that break: proximity and temperature, location,
                    // and accelerometer or default.
                    holder.setOrientationVisible(false);
                    holder.setUsbHtVisible(false);
                }
            });

            // open the OSC address editor when the edit button is pressed.
            holder.getModifyOscButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The channel is read at tap time and captured by the submit and reset
                    // handlers set below.
                    Sensor2 sensor = getSensor(position);

                    // The editor is toggled and the fields are refilled from the saved addresses
                    // on every tap, even when the tap closes the editor.
                    holder.toggleOscEdition();
                    holder.fillOscEdits(sensor);

                    // Each tap replaces the earlier submit handler, so only the channel captured
                    // on the latest tap is saved.
                    holder.getOscSubmitButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MultiSensApplication app = (MultiSensApplication) view.getContext().getApplicationContext();
                            // Axis indices are 0 = X field, 1 = Y field, 2 = Z field. Three-axis
                            // types save all three, GPS saves two, and proximity and temperature
                            // save only axis 0 below.
                            switch (sensor.getType()) {
                                // The gyroscope and USB tracker save exactly what the
                                // accelerometer group saves below: Z from axis 2 and Y from axis
                                // 1.
                                case SensorHub.TYPE_USB_TRACKER:
                                case Sensor.TYPE_GYROSCOPE: {
                                    app.saveOscAddress(sensor.getType(), 2, holder.getOscZEdit().getText().toString());
                                    app.saveOscAddress(sensor.getType(), 1, holder.getOscYEdit().getText().toString());
                                    break;
                                }
                                case Sensor.TYPE_ACCELEROMETER:
                                case Sensor.TYPE_MAGNETIC_FIELD:
                                case SensorHub.TYPE_ORIENTATION:
                                {
                                    app.saveOscAddress(sensor.getType(), 2, holder.getOscZEdit().getText().toString());

                                    app.saveOscAddress(sensor.getType(), 1, holder.getOscYEdit().getText().toString());
                                    break;
                                }
                                // GPS saves the Y field as axis 1; together with the axis 0 save
                                // after the switch, a location channel stores two addresses.
                                case SensorHub.TYPE_LOCATION:
                                {
                                    app.saveOscAddress(sensor.getType(), 1, holder.getOscYEdit().getText().toString());
                                    break;
                                }
                                case Sensor.TYPE_PROXIMITY:
                                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                                {
                                    break;
                                }
                            }
                            // Axis 0 is saved for every type, including types not listed in the
                            // switch. The service is refreshed after all saves and the editor is
                            // then closed.
                            app.saveOscAddress(sensor.getType(), 0, holder.getOscXEdit().getText().toString());
                            app.updateSensorsService();
                            holder.toggleOscEdition();
                        }
                    });

                    // Reset asks resolveOscAddress, with its flag set to true, for each axis the
                    // type uses, then shows that text in the field and saves it, so the field and
                    // the stored value match. The editor stays open afterwards, unlike after
                    // submit.
                    holder.getOscResetButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MultiSensApplication app = (MultiSensApplication) view.getContext().getApplicationContext();
                            switch (sensor.getType()) {
                                case SensorHub.TYPE_USB_TRACKER:
                                case Sensor.TYPE_GYROSCOPE: {
                                    String z = app.resolveOscAddress(sensor.getType(), 2, true);
                                    holder.getOscZEdit().setText(z);
                                    app.saveOscAddress(sensor.getType(), 2, z);
                                    String y = app.resolveOscAddress(sensor.getType(), 1, true);
                                    holder.getOscYEdit().setText(y);
                                    app.saveOscAddress(sensor.getType(), 1, y);
                                    break;
                                }
                                case Sensor.TYPE_ACCELEROMETER:
                                case Sensor.TYPE_MAGNETIC_FIELD:
                                case SensorHub.TYPE_ORIENTATION:
                                {
                                    String z = app.resolveOscAddress(sensor.getType(), 2, true);
                                    holder.getOscZEdit().setText(z);
                                    app.saveOscAddress(sensor.getType(), 2, z);

                                    String y = app.resolveOscAddress(sensor.getType(), 1, true);
                                    holder.getOscYEdit().setText(y);
                                    app.saveOscAddress(sensor.getType(), 1, y);
                                    break;
                                }
                                case SensorHub.TYPE_LOCATION:
                                {
                                    String y = app.resolveOscAddress(sensor.getType(), 1, true);
                                    holder.getOscYEdit().setText(y);
                                    app.saveOscAddress(sensor.getType(), 1, y);
                                    break;
                                }
                                case Sensor.TYPE_PROXIMITY:
                                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                                {
                                    break;
                                }
                            }
                            // Axis 0 is reset for every type, and the service refresh runs once
                            // after all the axes are written.
                            String x = app.resolveOscAddress(sensor.getType(), 0, true);
                            holder.getOscXEdit().setText(x);
                            app.saveOscAddress(sensor.getType(), 0, x);
                            app.updateSensorsService();
                        } });


                    // oscEditButton was looked up with the same id as modifyOscButton, so this
                    // replaces the listener that is running now. Later taps only toggle and refill
                    // the editor and keep the submit and reset handlers set on the first tap,
                    // until the row is bound again.
                    holder.getOscEditButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.toggleOscEdition();
                            holder.fillOscEdits(sensor);
                        } });
                }
            });
        } else {
            // Unavailable rows show the state text in place of a working switch.
            holder.getSwitch().setText(R.string.state);
        }

        // Display the arrow when it's available
        holder.getArrowImage().setVisibility(getSensor(position).isAvailable() ? View.VISIBLE : View.INVISIBLE);
        holder.getSwitch().setEnabled(getSensor(position).isAvailable());
        // Every bind ends with the menu collapsed, whether the channel is available or not.
        holder.setExpandedMenuVisible(false);
    }

    /**
     * The row is inflated without attaching it, because the RecyclerView attaches it. The holder
     * and its Handler are created on the thread that calls this method.
     */
    @Override
    /**
     * Inflate the sensor item layout.
     */
    public SensorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout from XML
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sensor_item, parent, false);
        return new SensorViewHolder(view, activity);
    }

    /**
     * The size comes from the live channel list on every call.
     */
    @Override
    /**
     * Return the number of sensor tracked in the SensorListAdapter.
     */
    public int getItemCount() {
        SensorHub sensorHub = SensorHub.getInstance(context);
        return sensorHub.getChannels().size();
    }

    /**
     * Return the sensor at a specific position
     * @param pos the position of the sensor in the list
     * @return the sensor referenced by the SensorListAdapter
     */
    public Sensor2 getSensor(int pos) {
        // The position indexes the hub's channel list directly, so it must fall within
        // getItemCount().
        return SensorHub.getInstance(context).getChannels().get(pos);
    }

    /**
     * Static accessor used from the anonymous listeners to reach the adapter's application
     * context.
     */
    public static Context getContext(SensorListAdapter adapter) {
        return adapter.context;
    }

    /**
     * Undoes the setHolder made at bind, so the channel is no longer linked to a view that is
     * about to be reused.
     */
    @Override
    public void onViewRecycled(SensorViewHolder holder) {
        super.onViewRecycled(holder);
        // Uses the holder's position from getAdapterPosition(). A stale or invalid position would pick the wrong
        // sensor or fail.
        Sensor2 sensor = getSensor(holder.getAdapterPosition());
        sensor.clearHolder();
    }

    /**
     * Caches every view of one row and switches panels between VISIBLE and GONE. Its post methods
     * carry channel updates and warnings onto the holder's Handler thread before any view is
     * touched.
     */
    public static class SensorViewHolder extends RecyclerView.ViewHolder {
        //UI elements

        public final TextView itemName;
        @SuppressLint("UseSwitchCompatOrMaterialCode")
        public Switch sensorSwitch;
        public ImageView arrowImage;
        //Buttons
        public Button modifyOscButton;
        public Button settingsButton;
        public Button offsetButton;
        public Button usbOffsetButton;
        //Layouts
        public LinearLayout oscEditionLayout;
        public LinearLayout expandedMenuLayout;
        public LinearLayout sensorTypeLayout;
        public LinearLayout orientationLayout;
        public LinearLayout gpsLayout;
        public LinearLayout proximityLayout;
        public LinearLayout otherSensorLayout;
        public LinearLayout usbHtLayout;
        //Text views
        public TextView xText;
        public TextView yText;
        public TextView zText;
        public TextView longitudeText;
        public TextView latitudeText;
        public TextView proximityText;
        public TextView xOtherText;
        public TextView yOtherText;
        public TextView zOtherText;
        public TextView yawText;
        public TextView pitchText;
        public TextView rollText;
        //OSC edition
        public EditText oscXEdit;
        public EditText oscYEdit;
        public EditText oscZEdit;
        public Button oscEditButton;
        public Button oscSubmitButton;
        public Button oscResetButton;


        public final Activity activity;

        /**
         * Made with the no-argument constructor, so it posts to the looper of the thread that
         * built the holder, which is the thread running onCreateViewHolder.
         */
        public final Handler handler = new Handler();
        /**
         * Time in seconds of the last warning shown by this holder; 0 means none has been shown
         * yet. Each holder keeps its own value.
         */
        public long lastWarningTime;

        public SensorViewHolder(final View itemView, Activity activity) {
            super(itemView);
            itemName = itemView.findViewById(R.id.item_name);
            arrowImage = itemView.findViewById(R.id.img_arrow);
            sensorSwitch = itemView.findViewById(R.id.switchButton);
            modifyOscButton = itemView.findViewById(R.id.bt_modify_osc);
            offsetButton = itemView.findViewById(R.id.btOffset);
            settingsButton = itemView.findViewById(R.id.btSettings);
            usbOffsetButton = itemView.findViewById(R.id.btUsbOffset);
            itemView.findViewById(R.id.root);
            sensorTypeLayout = itemView.findViewById(R.id.l_sensor_type);
            expandedMenuLayout = itemView.findViewById(R.id.l_expanded_menu);
            orientationLayout =  itemView.findViewById(R.id.l_orientation);
            LinearLayout offsetUpdateLayout = itemView.findViewById(R.id.l_offsetUpdate);
            gpsLayout = itemView.findViewById(R.id.l_gps);
            proximityLayout = itemView.findViewById(R.id.l_proximity);
            otherSensorLayout = itemView.findViewById(R.id.l_otherSensor);
            oscEditionLayout = itemView.findViewById(R.id.linearOscEdition);
            usbHtLayout = itemView.findViewById(R.id.l_usbHT);

            xText = itemView.findViewById(R.id.txt_x);
            yText = itemView.findViewById(R.id.txt_y);
            zText = itemView.findViewById(R.id.txt_z);
            longitudeText = itemView.findViewById(R.id.txt_longitude);
            latitudeText = itemView.findViewById(R.id.txt_latitude);
            proximityText = itemView.findViewById(R.id.txt_proximity);
            xOtherText = itemView.findViewById(R.id.txt_xOther);
            yOtherText = itemView.findViewById(R.id.txt_yOther);
            zOtherText = itemView.findViewById(R.id.txt_zOther);
            yawText = itemView.findViewById(R.id.txt_yaw);
            pitchText = itemView.findViewById(R.id.txt_pitch);
            rollText = itemView.findViewById(R.id.txt_roll);
            oscXEdit = itemView.findViewById(R.id.edt_osc_x);
            oscYEdit = itemView.findViewById(R.id.edt_osc_y);
            oscZEdit = itemView.findViewById(R.id.edt_osc_z);
            // Same id as modifyOscButton, so both fields point to the same button.
            oscEditButton = itemView.findViewById(R.id.bt_modify_osc);
            oscSubmitButton = itemView.findViewById(R.id.bt_oscSubmit);
            oscResetButton = itemView.findViewById(R.id.bt_oscReset);
            this.activity = activity;
        }

        /*
         *    Getters
         */
        public TextView getItemName() {
            return itemName;
        }

        public Switch getSwitch() {
            return sensorSwitch;
        }

        public ImageView getArrowImage() {
            return arrowImage;
        }

        public Button getModifyOscButton() {
            return modifyOscButton;
        }

        public Button getOffsetButton() {
            return offsetButton;
        }

        public Button getUsbOffsetButton() { return usbOffsetButton; };

        public Button getSettingsButton() {
            return settingsButton;
        }

        public LinearLayout getExpandedMenu() {
            return expandedMenuLayout;
        }

        public LinearLayout getSensorTypeLayout() {
            return sensorTypeLayout;
        }

        public EditText getOscXEdit() {
            return oscXEdit;
        }

        public EditText getOscYEdit() {
            return oscYEdit;
        }

        public EditText getOscZEdit() {
            return oscZEdit;
        }

        public Button getOscEditButton() {
            return oscEditButton;
        }

        public Button getOscSubmitButton() {
            return oscSubmitButton;
        }

        public Button getOscResetButton() {return oscResetButton; }

        /**
         *    Change the state of a part of the UI.
         */
        public final void setExpandedMenuVisible(boolean visible) {
            expandedMenuLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Shows or hides the edit button that opens the OSC editor.
         */
        public final void setModifyOscVisible(boolean visible) {
            oscEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public final void setGpsVisible(boolean visible) {
            gpsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public final void setOrientationVisible(boolean visible) { orientationLayout.setVisibility(visible ? View.VISIBLE : View.GONE); }

        public final void setOtherSensorVisible(boolean visible) {
            otherSensorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public final void setProximityVisible(boolean visible) {
            proximityLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public final void setUsbHtVisible(boolean visible) {
            usbHtLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setOscEditionVisible(boolean visible) { oscEditionLayout.setVisibility(visible ? View.VISIBLE : View.GONE); }

        /**
         * Any state other than VISIBLE counts as closed, so an INVISIBLE menu opens on the next
         * toggle.
         */
        public void toggleExpanded() {
            setExpanded(expandedMenuLayout.getVisibility() != View.VISIBLE);
        }

        public void toggleOscEdition() {
            setOscEditionVisible(oscEditionLayout.getVisibility() != View.VISIBLE);
        }

        /**
         * Searches the given view's subtree for the arrow and starts a 200 ms rotation to 180
         * degrees when expanding or back to 0 otherwise. It returns the expand flag as given.
         */
        public static boolean rotateArrow(View itemView, boolean expand) {
            ViewPropertyAnimator animator = itemView.findViewById(R.id.img_arrow)
                    .animate()
                    .setDuration(200);
            if (expand) {
                animator.rotation(180.0f);
                return true;
            } else {
                animator.rotation(0.0f);
            }
            return false;
        }

        /**
         * Keeps the menu state and the arrow direction together; the arrow must sit inside the
         * header layout for the lookup to find it.
         */
        public void setExpanded(boolean expanded) {
            expandedMenuLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
            rotateArrow(sensorTypeLayout, expanded);
        }

        /**
         * Fills only the fields the channel type uses, from the saved addresses. Unused fields
         * keep their old text: GPS leaves the Z field as it was, proximity and temperature leave Y
         * and Z, and unlisted types fill nothing.
         */
        public void fillOscEdits(Sensor2 sensor) {
            var app = (MultiSensApplication) itemView.getContext().getApplicationContext();
            switch (sensor.getType()) {
                case SensorHub.TYPE_USB_TRACKER:
                case Sensor.TYPE_GYROSCOPE: {
                    oscXEdit.setText(app.getOscAddress(sensor.getType(), 0));
                    oscYEdit.setText(app.getOscAddress(sensor.getType(), 1));
                    oscZEdit.setText(app.getOscAddress(sensor.getType(), 2));
                    break;
                }
                case Sensor.TYPE_ACCELEROMETER:
                case Sensor.TYPE_MAGNETIC_FIELD:
                case SensorHub.TYPE_ORIENTATION:
                {
                    oscXEdit.setText(app.getOscAddress(sensor.getType(), 0));
                    oscYEdit.setText(app.getOscAddress(sensor.getType(), 1));
                    oscZEdit.setText(app.getOscAddress(sensor.getType(), 2));
                    break;
                }
                case SensorHub.TYPE_LOCATION: {
                    oscXEdit.setText(app.getOscAddress(SensorHub.TYPE_LOCATION, 0));
                    oscYEdit.setText(app.getOscAddress(SensorHub.TYPE_LOCATION, 1));
                    break;
                }
                case Sensor.TYPE_PROXIMITY:
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                {
                    oscXEdit.setText(app.getOscAddress(sensor.getType(), 0));
                    break;
                }
            }

        }

        /**
         * Return true if we can show a warning.
         * @return true if we can show a warning
         */
        public boolean canShowWarning() {
            // at most one warning every 30 seconds
            long now = System.currentTimeMillis()/1000;
            // Uses whole seconds and a strict comparison: after a warning at 100, a check at 130
            // is refused and one at 131 is allowed. The time is updated only when a warning is
            // allowed.
            if(lastWarningTime == 0 || now - lastWarningTime > 30){
                lastWarningTime = now;
                return true;
            } else {
                return false;
            }
        }

        @SuppressLint("ResourceType")
        public void showGpsDisabledDialog() {
            DialogHelper.showDialog(activity, activity.getString(R.string.needToTurnOnLocation), activity.getString(R.string.gpsTitle));
        }

        /**
         * Only the orientation and the magnetic field warn about low precision. Both share the
         * same rate limit.
         */
        public void showLowPrecisionWarning(Sensor2 sensor) {
            switch (sensor.getType()) {
                case SensorHub.TYPE_ORIENTATION -> {
                    if (canShowWarning())
                        DialogHelper.showDialog(activity, activity.getString(R.string.lowprec_msg), activity.getString(R.string.lowprec_title));
                }
                case Sensor.TYPE_MAGNETIC_FIELD -> {
                    if (canShowWarning())
                        DialogHelper.showDialog(activity, activity.getString(R.string.lowprec_msg), activity.getString(R.string.lowprec_title));
                }
            }
        }

        @SuppressLint("ResourceType")
        public void showNoDeviceDialog() {
            DialogHelper.showDialog(activity, activity.getString(R.string.noDevice), activity.getString(R.string.usbTitle));
        }

        /**
         * A device-not-found error also unchecks the switch; once the row is bound, that runs the
         * switch listener, which disables the channel and refreshes the service.
         */
        public void showErrorDialog(Sensor2 sensor, int msg) {
            if(msg == R.string.errorDeviceNotFound) {
                sensorSwitch.setChecked(false);
            }
            DialogHelper.showDialog(activity, activity.getString(msg), activity.getString(R.string.warning));
        }

        /**
         * Each type writes to its own panel with its own precision: three decimals for the
         * gyroscope, two for the accelerometer, magnetic field and USB tracker, and one for
         * proximity and temperature. Three-axis types read indexes 0 to 2, so their value arrays
         * need at least three entries.
         */
        public void showSensorValues(Sensor2 sensor) {
            switch (sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE -> {
                    xOtherText.setText(String.format(Locale.getDefault(), "%.3f", sensor.getValues()[0]));
                    yOtherText.setText(String.format(Locale.getDefault(), "%.3f", sensor.getValues()[1]));
                    zOtherText.setText(String.format(Locale.getDefault(), "%.3f", sensor.getValues()[2]));
                }
                case Sensor.TYPE_ACCELEROMETER -> {
                    xOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[0]));
                    yOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[1]));
                    zOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[2]));
                }
                case Sensor.TYPE_MAGNETIC_FIELD -> {
                    xOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[0]));
                    yOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[1]));
                    zOtherText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[2]));
                }
                case SensorHub.TYPE_ORIENTATION -> { //fusion sensor
                    // The int cast truncates toward zero: 12.9 shows as 12 and -0.5 shows as 0.
                    xText.setText(String.format("%s", (int)sensor.getValues()[0]));
                    yText.setText(String.format("%s", (int)sensor.getValues()[1]));
                    zText.setText(String.format("%s", (int)sensor.getValues()[2]));
                }
                case Sensor.TYPE_PROXIMITY, Sensor.TYPE_AMBIENT_TEMPERATURE -> {
                    proximityText.setText(String.format(Locale.getDefault(), "%.1f", sensor.getValues()[0]));
                }
                case SensorHub.TYPE_LOCATION -> {
                    // String concatenation prints the full default form of each value, with no
                    // rounding or locale.
                    latitudeText.setText(sensor.getValues()[0] + "");
                    longitudeText.setText(sensor.getValues()[1] + "");
                }
                case SensorHub.TYPE_USB_TRACKER -> {
                    yawText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[0]));
                    pitchText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[1]));
                    rollText.setText(String.format(Locale.getDefault(), "%.2f", sensor.getValues()[2]));
                }
                // Types that have no panel hand their values back to the channel.
                default -> sensor.handleUndisplayedValues();
            }
        }

        /**
         * Lets the caller ask for a warning from any thread; the dialog and the rate-limit check
         * run on the Handler's thread.
         */
        public void postLowPrecisionWarning(Sensor2 sensor) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLowPrecisionWarning(sensor);
                }
            });
        }

        /**
         * The values are read when the posted task runs, not when it is posted, so the views show
         * the channel's values at run time.
         */
        public void postSensorValues(Sensor2 sensor) {
            // Values may come from another thread; update the views through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSensorValues(sensor);
                }
            });
        }

    }

    /**
     * Static wrapper used from the switch listener to reach the adapter's check.
     */
    public static boolean canUseGps(SensorListAdapter listAdapter) {
        return listAdapter.isGpsAllowed();
    }

    /**
     * @brief check if GPS location is on
     * @return true if GPS is on
     */
    public final boolean isGpsAllowed() {
        // Reads the deprecated comma-separated allowed-provider list. Location counts as on when
        // "gps" appears in it; a null result counts as off.
        String provider = Settings.Secure.getString(
                this.context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Substring match: location counts as on if any allowed-provider entry contains "gps".
        return provider != null && provider.contains("gps");
    }
}
