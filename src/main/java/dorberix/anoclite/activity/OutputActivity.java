/*
 * Screen that renders a run's output by handing the intent's output path, output text and project
 * name, together with its layout container and the display size in pixels, to OutputUtility.
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.OutputUtility;

/**
 * Shows the output of a run, text and plots, on its own screen when the editor has no side pane.
 */
public class OutputActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.output);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // Launched without extras, the screen stays empty.
        if (extras != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The display metrics are passed as height first, then width.
            OutputUtility.displayOutput(extras.getString("outputPath"), extras.getString("output"),
                    extras.getString("projectName"), findViewById(R.id.llOutput), this,
                    metrics.heightPixels, metrics.widthPixels);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
