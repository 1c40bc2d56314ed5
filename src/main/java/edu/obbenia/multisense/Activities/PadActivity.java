package edu.obbenia.multisense.Activities;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import common.multisense.core.osc.SensorFilter;

import edu.obbenia.multisense.Application.MultiSensApplication;
import edu.obbenia.multisense.release.R;

/**
 * Activity that sends the normalized touch positions on the pad
 */
public class PadActivity extends AppCompatActivity implements View.OnTouchListener{

    // pad object
    private ConstraintLayout padLayout;
    private SensorFilter padController;
    private int screenHeight;
    private int screenWidth;
    private float normalizedX, normalizedY;

    // Tracks the movement of the current touch
    private VelocityTracker velocityTracker = null;

    /**
     * Returns the usable height in pixels. On API 30 and above this is the window height minus the
     * top and bottom system bar insets; otherwise it is the display metrics height.
     */
    public static int getScreenHeight(Activity activity) {
        // Use a more compatible screen height to get only the usable part depending on the API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            // For example, bounds 2400 high with insets of 80 at the top and 120 at the bottom
            // give 2200.
            return windowMetrics.getBounds().height() - insets.top - insets.bottom;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Returns the usable width in pixels, following the same rule as the height but using the left
     * and right insets.
     */
    public static int getScreenWidth(Activity activity) {
        // Use a more compatible screen width to get only the usable part depending on the API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pad);

//      Configuring the pad view
        this.padLayout = findViewById(R.id.pad);
//      Getting application information
        MultiSensApplication app = ((MultiSensApplication) getApplicationContext());
        // The host and port are read once here. A later change in the application reaches this pad
        // only when onCreate runs again.
        this.padController = new SensorFilter();
        this.padController.configure(app.getOscHost(), app.getOscPort());

//      Adding listener
        padLayout.setOnTouchListener(this);


        // The screen size is measured once. A later resize is reflected only when onCreate runs
        // again.
        screenHeight = getScreenHeight(this);
        screenWidth = getScreenWidth(this);
    }

    /**
     * Returning false leaves the pad's events unconsumed, so they reach the activity's
     * onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // do nothing, touches are handled in onTouchEvent
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Browse all pointer (fingers)
        int index = event.getActionIndex();
        int action = event.getActionMasked();

        // Maps the height to the range 1 to -1 with up as positive. On a 2000-pixel height, y=0
        // gives 1, y=1000 gives 0 and y=2000 gives -1.
        normalizedY = 1 - ((event.getY() * 2) / screenHeight);
        // Maps the width to the range -1 to 1. On a 1000-pixel width, x=250 gives -0.5 and x=1000
        // gives 1.
        normalizedX = -1 + ((event.getX() * 2) / screenWidth);

        switch(action) {
            case (MotionEvent.ACTION_DOWN) :
                Toast.makeText(this, "x:" + normalizedX + ",y: " + normalizedY, Toast.LENGTH_SHORT).show();
                // The same two addresses are sent on down and on move, so the receiver gets the
                // position from the first contact onwards.
                padController.sendFloat("/multisense/pad/x", normalizedX);
                padController.sendFloat("/multisense/pad/y", normalizedY);
                // A tracker still held from an earlier gesture is reused, and it is cleared so old
                // samples don't mix into the new gesture.
                if (velocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the
                    // velocity of a motion.
                    velocityTracker = VelocityTracker.obtain();
                }
                else {
                    // Reset the velocity tracker back to its initial state.
                    velocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                velocityTracker.addMovement(event);
                return true;
            case (MotionEvent.ACTION_MOVE) :
                // Add a user's movement to the tracker.
                velocityTracker.addMovement(event);
                padController.sendFloat("/multisense/pad/x", normalizedX);
                padController.sendFloat("/multisense/pad/y", normalizedY);
                return true;
            case (MotionEvent.ACTION_UP) :
                // Lifting the finger sends touchUP and recycles the tracker. The field is nulled
                // so the recycled object is not used again.
                padController.sendBoolean("/multisense/pad/touchUP", true);
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            // A cancelled gesture frees the tracker without sending touchUP.
            case (MotionEvent.ACTION_CANCEL) :
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            // Other actions, including extra fingers going down or up, are consumed without
            // sending anything.
            default :
                return true;
        }
    }
}
