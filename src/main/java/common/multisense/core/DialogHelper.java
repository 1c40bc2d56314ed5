package common.multisense.core;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows messages to the user in an alert dialog.
 */
public class DialogHelper {

    /**
     * Shows an alert dialog with the message, the title and an OK button.
     */
    public static void showDialog(Activity activity, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
