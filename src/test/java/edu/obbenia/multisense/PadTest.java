package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.sensors.SensorHub;

import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Activities.PadActivity;
import edu.obbenia.multisense.release.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static void touch(PadActivity pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void padRowOpensThePadWhoseTouchesAreSentOverOsc() throws Exception {
        try (TestSupport.OscReceiver osc = new TestSupport.OscReceiver()) {
            MainSensorsActivity list = TestSupport.openSensorList(osc.port());
            TestSupport.row(list, SensorHub.TYPE_ORIENTATION).findViewById(R.id.l_sensor_type).performClick();
            Intent open = shadowOf(TestSupport.app()).getNextStartedActivity();
            assertEquals(PadActivity.class.getName(), open.getComponent().getClassName());
            PadActivity pad = Robolectric.buildActivity(PadActivity.class, open).setup().get();
            float width = PadActivity.getScreenWidth(pad);
            float height = PadActivity.getScreenHeight(pad);

            touch(pad, MotionEvent.ACTION_DOWN, width / 4, height / 4);
            assertEquals(-0.5f, (float) osc.next("/multisense/pad/x"), 0.01f);
            assertEquals(0.5f, (float) osc.next("/multisense/pad/y"), 0.01f);
            touch(pad, MotionEvent.ACTION_MOVE, width, height);
            assertEquals(1f, (float) osc.next("/multisense/pad/x"), 0.01f);
            assertEquals(-1f, (float) osc.next("/multisense/pad/y"), 0.01f);
            touch(pad, MotionEvent.ACTION_UP, width, height);
            assertTrue((Boolean) osc.next("/multisense/pad/touchUP"));
        }
    }
}
