/*
 * Gives fragment-based screens the app's shared setup. onCreate initializes the app, applies the
 * saved theme and turns on the action bar's up button; onStart binds the synchronizer service and
 * onStop unbinds it. Because the class extends FragmentActivity and not an AppCompat activity, an
 * AppCompatDelegate created lazily by getDelegate receives the lifecycle calls, content views,
 * menu inflater and action bar, which gives these screens a support action bar. While the service
 * is connected its reference is kept, and initSpinner uses it to pick startSpinner or stopSpinner
 * for the menu's sync indicator.
 */
package dorberix.anoclite.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogSyncerError;
import dorberix.anoclite.service.CloudSyncerType;
import dorberix.anoclite.service.SynchronizerService;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.Initializer;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Subclasses get the service binding and spinner handling from here, but must store their Menu in
 * menu before calling initSpinner, or both spinner methods return without doing anything.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    //region Private Fields

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Built on the first getDelegate call and kept for the activity's life, so every lifecycle
     * forward and proxy method reaches the same delegate.
     */
    private AppCompatDelegate appCompatDelegate;

    //endregion

    //region Protected Fields

    protected Menu menu;

    //endregion

    //region Synchronizer Service

    private SynchronizerService synchronizerService = null;
    /**
     * True between the bind in onStart and the unbind in onStop, connected or not.
     */
    private boolean isSynchronizerServiceBound = false;
    /**
     * The same instance is passed to bindService in onStart and to unbindService in onStop, which
     * the framework needs in order to match the unbind to the bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast holds only while the service hands back its LocalBinder, that is, while it
            // runs in this process.
            synchronizerService = ((SynchronizerService.LocalBinder)service).getService();
            // Gives the service this activity on each connection.
            synchronizerService.connect(BaseFragmentActivity.this);

            // onStart has already stored bindService's result here; this sets it again once the
            // connection is live.
            isSynchronizerServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            synchronizerService = null;

            // synchronizerService becomes null, so spinner updates take the no-service path until
            // reconnected; the bind itself stays until onStop.
            logger.warn("onServiceDisconnected called. This happens only if process crashed.");

        }

    };

    //endregion

    //region Protected Methods

    protected void initSpinner() {

        // With no service, or a service that is not running, no sync is under way, so stopSpinner
        // runs and may show the error icon instead of clearing the item.
        if(synchronizerService == null || !synchronizerService.isRunning())
            stopSpinner();
        else
            startSpinner();

    }

    //endregion

    /**
     * Returns the {@link AppCompatDelegate} to use for this activity, creating it on first use.
     */
    private AppCompatDelegate getDelegate() {
        // Lazy creation lets onCreate reach the delegate before super.onCreate has run.
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    //region Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // installViewFactory has to come before super.onCreate, so that the delegate's view
        // factory is in place before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        Initializer.initialize(getApplicationContext());

        setTheme(ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this)));


        // The action bar comes from the delegate; the up and home buttons are enabled here for
        // each screen built on this class.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The delegate is torn down after the activity's own destroy steps have run.
        getDelegate().onDestroy();

    }


    @Override
    protected void onTitleChanged(CharSequence title, int color) {

        super.onTitleChanged(title, color);

        // Keeps the title in the delegate's action bar in step with the activity title.
        getDelegate().setTitle(title);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);

    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        getDelegate().onPostResume();

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Every start binds, with no external-app check, and BIND_AUTO_CREATE creates the service
        // if it is not already running.
        isSynchronizerServiceBound = bindService(new Intent(this, SynchronizerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Clears the error recorded earlier, so stopSpinner shows no error icon until a new error
        // is stored.
        Global.lastCloudSyncerError = null;

    }

    @Override
    protected void onStop() {

        super.onStop();

        if(isSynchronizerServiceBound) {

            // Whether or not the bind has connected, so no bind is left behind.
            unbindService(serviceConnection);
            // Reset so that a later onStop with no new bind does not call unbindService a second
            // time.
            isSynchronizerServiceBound = false;

        }

    }

    //endregion

    //region AppCompatDelegate Proxy

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {

        // Content calls go to the delegate, which places the views inside its own decor under the
        // action bar.
        getDelegate().addContentView(v, lp);

    }

    @Override
    public MenuInflater getMenuInflater() {

        // Menus are inflated with the delegate's inflater.
        return getDelegate().getMenuInflater();

    }

    public ActionBar getSupportActionBar() {

        return getDelegate().getSupportActionBar();

    }

    @Override
    public void invalidateOptionsMenu() {

        // The delegate rebuilds the options menu, which runs onCreateOptionsMenu again.
        getDelegate().invalidateOptionsMenu();

    }

    @Override
    public void setContentView(View view) {

        getDelegate().setContentView(view);

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        getDelegate().setContentView(view, params);

    }

    @Override
    public void setContentView(int layoutResId) {

        getDelegate().setContentView(layoutResId);

    }

    //endregion

    //region Menu Spinner and Error Methods

    /**
     * Start spinner in action bar indicating cloud sync status.
     */
    public void startSpinner() {

        // Before onCreateOptionsMenu has stored the menu, there is nothing to update.
        if(menu == null)
            return;

        try {

            MenuItem menuItem = menu.findItem(R.id.menuItemSpinner);
            // If the menu has no spinner item, menuItem is null and the exception from this call
            // is caught and logged below.
            menuItem.setActionView(R.layout.spinner);

        } catch(Exception e) {

            logger.warn(e, "Spinner element not found. Please check layout file.");

        }

    }

    /**
     * Stops spinner in action bar indicating cloud sync status.
     */
    public void stopSpinner() {

        if(menu == null)
            return;

        try {

            // Main spinner
            MenuItem menuItem = menu.findItem(R.id.menuItemSpinner);

            // Error indicator
            if(Global.lastCloudSyncerError == null) {

                menuItem.setActionView(null);
                return;

            }

            // Without a service there is no syncer type and no error icon; the spinner is cleared.
            final CloudSyncerType cloudSyncerType = synchronizerService != null ? synchronizerService.getCloudSyncerType() : null;

            if(cloudSyncerType != null) {

                // The error layout is inflated into the action bar first, and only after that can
                // findViewById below find its R.id.menuError view.
                menuItem.setActionView(R.layout.sync_error);

                // Tapping the error icon opens DialogSyncerError for the syncer type captured at
                // this moment.
                findViewById(R.id.menuError).setOnClickListener(v -> {

                    DialogSyncerError dialogSyncerError = new DialogSyncerError();

                    Bundle args = new Bundle();
                    // Any syncer type other than Box is passed to the dialog as Dropbox.
                    args.putString("cloudSyncerType", cloudSyncerType == CloudSyncerType.Box ? "Box" : "Dropbox");

                    dialogSyncerError.setArguments(args);
                    dialogSyncerError.show(getSupportFragmentManager(), "DialogSyncerError");

                });

            } else {

                menuItem.setActionView(null);

            }

        } catch(Exception e) {

            logger.warn(e, "Spinner element not found. Please check layout file.");

        }

    }


    //endregion


}
