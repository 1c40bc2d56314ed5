// Stand-in for the obfuscated AndroidX Fragment: the framework Fragment, its lifecycle callbacks
// handed on to the obfuscated names that the project's fragments override.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return q0(inflater, container, savedInstanceState);
    }

    /** Creates the fragment's view. */
    public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onDestroyView() {
        r0();
    }

    /** The view is being destroyed. */
    public void r0() {
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        C0();
    }

    /** The fragment is resumed. */
    public void C0() {
        super.onResume();
    }

    /** The fragment manager this fragment is in. */
    public final FragmentManager F() {
        return new FragmentManager(getFragmentManager());
    }

    /** The fragment's view. */
    public final View T() {
        return getView();
    }

    /** The activity this fragment is attached to. */
    public final Activity m() {
        return getActivity();
    }

    /** The context this fragment is attached to. */
    public final Context s() {
        return getContext();
    }

    /** A string resource. */
    public final String R(int resId) {
        return getString(resId);
    }
}
