package edu.obbenia.multisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import edu.obbenia.multisense.Activities.AboutActivity;
import edu.obbenia.multisense.Activities.MainSensorsActivity;
import edu.obbenia.multisense.Activities.WelcomeActivity;
import edu.obbenia.multisense.release.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private static void enter(WelcomeActivity welcome, String ip, String port) {
        ((EditText) welcome.findViewById(R.id.ipET)).setText(ip);
        ((EditText) welcome.findViewById(R.id.portET)).setText(port);
        welcome.findViewById(R.id.startBT).performClick();
    }

    @Test
    public void startSavesTheDestinationAndOpensTheSensorList() {
        WelcomeActivity welcome = start();
        enter(welcome, "127.0.0.1", "9000");

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainSensorsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", TestSupport.app().getOscHost());
        assertEquals(9000, TestSupport.app().getOscPort());

        WelcomeActivity again = start();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.ipET)).getText().toString());
        assertEquals("9000", ((EditText) again.findViewById(R.id.portET)).getText().toString());
    }

    @Test
    public void emptyIpAndBadPortGiveOneAlertWithBothMessages() {
        WelcomeActivity welcome = start();
        enter(welcome, "", "abc");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertEquals(welcome.getString(R.string.IPEmpty) + welcome.getString(R.string.InvalidPort), message);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void focusShowsTheFieldsUsage() {
        WelcomeActivity welcome = start();
        TextView usage = welcome.findViewById(R.id.usageTV);
        welcome.findViewById(R.id.portET).requestFocus();
        assertEquals(View.VISIBLE, usage.getVisibility());
        assertEquals(welcome.getString(R.string.usageTVPort), usage.getText().toString());
        welcome.findViewById(R.id.ipET).requestFocus();
        assertEquals(welcome.getString(R.string.usageTVIP), usage.getText().toString());
    }

    @Test
    public void aboutOpensTheBundledPage() throws Exception {
        WelcomeActivity welcome = start();
        assertTrue(TestSupport.optionsMenu(welcome).performIdentifierAction(R.id.action_about, 0));
        Intent about = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        WebView browser = page.findViewById(R.id.aboutWV);
        assertEquals("file:///android_asset/about.html", shadowOf(browser).getLastLoadedUrl());
        assertTrue(new String(page.getAssets().open("about.html").readAllBytes()).contains("MultiSense"));
    }
}
