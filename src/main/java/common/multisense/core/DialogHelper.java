package common.multisense.core;

import android.app.Activity;

/**
 * Shows messages to the user in an alert dialog.
 */
public class DialogHelper {

    /**
     * Shows an alert dialog with the message, the title and an OK button.
     */
    public static void showDialog(Activity activity, String message, String title) {
        c.b.k.b_2.a builder = new c.b.k.b_2.a(activity);
        builder.j(title);
        builder.f(message);
        builder.g("OK", null);
        builder.k();
    }
}
