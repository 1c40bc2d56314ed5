/*
 * Shows text received from a shared USB serial controller. onCreateView inflates the layout, makes
 * the receive text scrollable, gets the controller instance and registers this fragment as its
 * listener; onDestroyView unregisters it. Incoming bytes arrive through onData and are appended on
 * the UI thread. Errors from the controller show as a warning dialog, and the pendingStop flag
 * defers a disconnect until the fragment resumes.
 */
package edu.obbenia.multisense.Fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import common.multisense.core.DialogHelper;
import app.usb.UsbSerialFragment;

import edu.obbenia.multisense.release.R;

/**
 * Shows text received over USB serial.
 */
public class Terminal_Fragment extends Fragment implements UsbSerialFragment.UsbListener {
    public UsbSerialFragment controller;

    public TextView receiveText;

    /**
     * When true, the next onResume disconnects the controller and clears the flag.
     */
    public boolean pendingStop = false;

    public Terminal_Fragment() { }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingStop) {
            this.controller.disconnect();
            pendingStop = false;
        }
    }

    // PUBLIC METHODS
    public void showText(String text) {
        // Finds the text view through the fragment manager by fragment id rather than through
        // receiveText, and replaces the whole text instead of appending.
        View fragment = getFragmentManager().findFragmentById(R.id.terminal_fragment).getView();
        ((TextView)fragment.findViewById(R.id.receive_text)).setText(text);
    }

    public void showStatus(int deviceId, String text) {
        // Selects the device on the controller first, so the shown status belongs to that device.
        controller.selectDevice(deviceId);
        showText(text);
    }

    public void disconnect() {
        this.controller.disconnect();
    }

    // USB CONTROLLER METHODS
    @Override
    public void onConnectionChanged(boolean running) { }
    @Override
    public void onError(int errorId) {
        // errorId is a string resource id; its text is the dialog message and the warning string
        // is the title.
        DialogHelper.showDialog(getActivity(), getActivity().getString(errorId), getString(R.string.warning));
    }
    @Override
    public void onData(byte[] data) {
        // Decodes with the platform default charset, one chunk at a time.
        String dataString = new String(data);

        // The TextView may only be changed on the UI thread, so the append is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiveText.append(dataString );
            }
        });
    }


    // FRAGMENT LIFE CYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);

        receiveText = view.findViewById(R.id.receive_text);
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        controller = UsbSerialFragment.getInstance(getContext());
        // Paired with removeListener in onDestroyView so the shared controller keeps no stale fragment.
        controller.addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        controller.removeListener(this);
        super.onDestroyView();
    }
}
