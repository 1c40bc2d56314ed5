/*
 * Robolectric tests of the welcome screen: entering the OSC host and port and pressing start, the
 * validation alert, the usage hint that follows focus, and the about page opened from the options
 * menu. The enter helper fills both fields before clicking start, so each test sees the result of
 * one complete submission. Later checks read the started intent, the host and port stored on the
 * application, and the dialogs shown.
 */
package edu.obbenia.multisense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import edu.obbenia.multisense.Activities.*;
import edu.obbenia.multisense.release.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class WelcomeTest extends TestSupport {
    private static WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * Returns the screen so that tests can read the activity its start click launched.
     */
    private static WelcomeActivity enter(String ip, String port) {
        WelcomeActivity welcome = start();
        ((EditText) welcome.findViewById(R.id.ipET)).setText(ip);
        ((EditText) welcome.findViewById(R.id.portET)).setText(port);
        welcome.findViewById(R.id.startBT).performClick();
        return welcome;
    }

    @Test
    public void startSavesTheDestinationAndOpensTheSensorList() {
        Intent next = shadowOf(enter("127.0.0.1", "9000")).getNextStartedActivity();
        assertEquals(MainSensorsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", app().getOscHost());
        // The port text "9000" is stored as the number 9000.
        assertEquals(9000, app().getOscPort());

        // A new screen shows the saved host and port, so the values outlive the instance that
        // saved them.
        WelcomeActivity again = start();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.ipET)).getText().toString());
        assertEquals("9000", ((EditText) again.findViewById(R.id.portET)).getText().toString());
    }

    @Test
    public void emptyIpAndBadPortGiveOneAlertWithBothMessages() {
        // Both checks run on one submission: an empty host and a non-numeric port.
        WelcomeActivity welcome = enter("", "abc");
        String message = dialogText(android.R.id.message);
        // The two messages are joined with nothing between them in a single dialog, and no next
        // activity is started.
        assertEquals(welcome.getString(R.string.IPEmpty) + welcome.getString(R.string.InvalidPort), message);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void focusShowsTheFieldsUsage() {
        WelcomeActivity welcome = start();
        TextView usage = welcome.findViewById(R.id.usageTV);
        // The usage text follows the focused field, switching from the port's hint to the host's.
        welcome.findViewById(R.id.portET).requestFocus();
        assertEquals(View.VISIBLE, usage.getVisibility());
        assertEquals(welcome.getString(R.string.usageTVPort), usage.getText().toString());
        welcome.findViewById(R.id.ipET).requestFocus();
        assertEquals(welcome.getString(R.string.usageTVIP), usage.getText().toString());
    }

    @Test
    public void aboutOpensTheBundledPage() throws Exception {
        WelcomeActivity welcome = start();
        // A true result means the about item was handled; it started an activity whose intent
        // opens the about page.
        assertTrue(optionsMenu(welcome).performIdentifierAction(R.id.action_about, 0));
        Intent about = shadowOf(welcome).getNextStartedActivity();
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        WebView browser = page.findViewById(R.id.aboutWV);
        // The page loads the bundled about.html from the app's assets.
        assertEquals("file:///android_asset/about.html", shadowOf(browser).getLastLoadedUrl());
        assertTrue(new String(page.getAssets().open("about.html").readAllBytes()).contains("MultiSense"));
    }
}
