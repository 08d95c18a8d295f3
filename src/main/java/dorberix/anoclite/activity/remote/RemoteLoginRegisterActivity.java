/*
 * Hosts two swipeable pages, login at position 0 and register at position 1. A ViewPager2 gets its
 * pages from SectionsPagerAdapter, and a TabLayout takes its labels from the same positions. The
 * options menu is picked by the current app theme and opens the terms screen, while the home item
 * goes back.
 */
package dorberix.anoclite.activity.remote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.BaseFragmentActivity;
import dorberix.anoclite.activity.TermsActivity;
import dorberix.anoclite.utility.ThemeUtility;

@SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.ProperLogger"})
public class RemoteLoginRegisterActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loginregister);

        // The adapter is tied to this activity's fragment manager and lifecycle, so the page
        // fragments are created and saved along with the activity.
        final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getLifecycle());

        final ViewPager2 viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // attach() must come after setAdapter, because TabLayoutMediator reads the adapter's item
        // count to build tabs and fails when no adapter is set; the positions labelled here must
        // match getItemCount.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) tab.setText(R.string.login);
            if (position == 1) tab.setText(R.string.register);
        }).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is kept in the inherited menu field before inflating, so initSpinner below and
        // other base-class code can reach its items.
        this.menu = menu;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact light theme gets the light menu; every other theme value falls through to
        // the dark menu.
        if (ThemeUtility.getAppTheme(sharedPreferences) == R.style.AppThemeLight) {
            getMenuInflater().inflate(R.menu.menu_cloud_terms_theme_light, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_cloud_terms_theme_dark, menu);
        }

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        } else if (item.getItemId() == R.id.menuItemTerms) {
            showTerms();

            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showTerms() {
        final Intent intent = new Intent(this, TermsActivity.class);
        startActivity(intent);
    }

    // FragmentStateAdapter builds each page on demand through createFragment, so both returned
    // classes are Fragment subclasses despite their names.
    public static class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(@NonNull final FragmentManager fragmentManager, @NonNull final Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(final int position) {
            // Only position 0 yields login; any other position, which with a count of 2 means 1,
            // yields register.
            if (position == 0) {
                return new RemoteLoginActivity();
            } else {
                return new RemoteRegisterActivity();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
