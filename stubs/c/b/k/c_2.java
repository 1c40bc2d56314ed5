// Stand-in for the obfuscated AndroidX activity base class: the framework Activity, with the
// fragment manager the project's screens call.
package c.b.k;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class c_2 extends Activity {
    /** The fragment manager of this activity. */
    public FragmentManager s() {
        return new FragmentManager(getFragmentManager());
    }
}
