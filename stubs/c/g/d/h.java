// Stand-in for the obfuscated AndroidX notification compat classes: hands on to the framework
// Notification.Builder and Notification.Action.
package c.g.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public class h {
    /** Notification action. */
    public static class a {
        final Notification.Action action;

        public a(Icon icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action.Builder(icon, title, intent).build();
        }
    }

    /** Notification builder. */
    public static class d_2 {
        private final Notification.Builder builder;

        public d_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Content title. */
        public d_2 j(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public d_2 i(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public d_2 n(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content intent. */
        public d_2 h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Adds an action. */
        public d_2 b(a action) {
            builder.addAction(action.action);
            return this;
        }

        /** Builds the notification. */
        public Notification c() {
            return builder.build();
        }
    }
}
