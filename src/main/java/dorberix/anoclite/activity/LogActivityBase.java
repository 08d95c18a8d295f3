/*
 * Shows read-only log text passed in the intent extra "log", with an empty options menu and an up
 * arrow that acts as back.
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.anoclite.R;

public class LogActivityBase extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // getExtras needs the starting intent to carry extras; a missing "log" string only leaves
        // the view empty.
        String log = getIntent().getExtras().getString("log");
        TextView tvLog = findViewById(R.id.tvLog);
        tvLog.setText(log);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_empty, menu);
        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns through the normal back handling, and other items are not consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }
}
