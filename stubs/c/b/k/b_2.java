// Stand-in for the obfuscated AndroidX alert dialog: hands on to the framework AlertDialog.
package c.b.k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b_2 {
    /** Alert dialog builder. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a j(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** Message. */
        public a f(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button. */
        public a g(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Builds and shows the dialog. */
        public AlertDialog k() {
            return builder.show();
        }
    }
}
