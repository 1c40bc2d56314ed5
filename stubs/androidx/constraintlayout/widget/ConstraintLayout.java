// Stand-in for AndroidX ConstraintLayout (an AAR no registry here serves as a jar): a plain
// framework FrameLayout, as the pad only needs a view filling the screen.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
