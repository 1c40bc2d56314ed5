// Stand-in for the obfuscated AndroidX activity compat class: hands on to the framework
// permission request.
package c.g.d;

import android.app.Activity;

public class a {
    /** Requests permissions; the result reaches the activity's onRequestPermissionsResult. */
    public static void h(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
