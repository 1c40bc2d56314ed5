// Stand-in for AndroidX RecyclerView (an AAR no registry here serves as a jar): a framework
// ScrollView holding one vertical column with a row per adapter item, each created and bound
// through the obfuscated adapter and holder names that the project calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    private final LinearLayout column;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Creates and binds a row for each of the adapter's items. */
    public <VH extends d0> void setAdapter(g<VH> adapter) {
        column.removeAllViews();
        for (int position = 0; position < adapter.e(); position++) {
            VH holder = adapter.l(column, 0);
            holder.position = position;
            adapter.j(holder, position);
            column.addView(holder.a);
        }
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    /** Adapter: l creates a holder, j binds it, e counts the items, q is told of a recycled one. */
    public abstract static class g<VH extends d0> {
        public abstract VH l(ViewGroup parent, int viewType);

        public abstract void j(VH holder, int position);

        public abstract int e();

        public void q(VH holder) {
        }
    }

    /** Row holder: a is the row's view, k() its position. */
    public abstract static class d0 {
        public final View a;
        int position = -1;

        public d0(View itemView) {
            a = itemView;
        }

        public final int k() {
            return position;
        }
    }
}
