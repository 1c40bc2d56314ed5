// Stand-in for AndroidX LinearLayoutManager: the stand-in RecyclerView always lays its rows out
// in one vertical column, so this only marks that choice.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
