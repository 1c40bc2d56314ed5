/*
 * Shows a static about page by loading the bundled about.html file into the WebView of the
 * activity_about layout.
 */
package edu.obbenia.multisense.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import edu.obbenia.multisense.release.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * Method that is called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        WebView browser = findViewById(R.id.aboutWV);

        browser.loadUrl("file:///android_asset/about.html");

    }
}
