// Stand-in for the obfuscated AndroidX context compat class: hands on to the framework
// permission check.
package c.g.e;

import android.content.Context;
import android.os.Process;

public class a {
    /** Whether the permission is granted, as PackageManager.PERMISSION_GRANTED or DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
