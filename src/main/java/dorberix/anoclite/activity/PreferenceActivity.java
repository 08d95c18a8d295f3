/*
 * Hosts the settings screen. Subclasses supply the Dropbox app key and the Box client credentials,
 * which onCreate hands to a new PreferenceFragment before placing it over the activity's content
 * view, and the up button behaves as back.
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import dorberix.anoclite.R;

public abstract class PreferenceActivity extends BaseActivity {

    protected abstract String getBoxClientId();

    protected abstract String getBoxClientSecret();

    protected abstract String getDropboxAppKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PreferenceFragment prefFragment = new PreferenceFragment();
        // setup runs before the transaction commits, so the fragment already holds the Box
        // credentials when its onResume exchanges a sign-in code.
        prefFragment.setup(getDropboxAppKey(), getBoxClientId(), getBoxClientSecret());
        transaction.replace(android.R.id.content, prefFragment);
        transaction.commit();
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
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Items other than up go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
