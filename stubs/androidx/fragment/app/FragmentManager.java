// Stand-in for the obfuscated AndroidX FragmentManager: hands on to the framework one.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment with that id. */
    public Fragment g0(int id) {
        return (Fragment) manager.findFragmentById(id);
    }
}
