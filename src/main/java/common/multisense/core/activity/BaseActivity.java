package common.multisense.core.activity;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import edu.obbenia.multisense.Activities.AboutActivity;
import edu.obbenia.multisense.release.R;

/**
 * Base of the screens that show the shared menu; its About item opens the about page.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
