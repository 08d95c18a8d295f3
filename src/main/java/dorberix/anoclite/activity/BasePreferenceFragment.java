/*
 * Base for preference screens that need the synchronizer service. onCreate initializes the app
 * through the host activity, onStart binds the service through that activity and onStop unbinds
 * it, so the fragment must be attached in both calls. While connected, the service reference is
 * held and given the activity; on disconnect it is dropped.
 */
package dorberix.anoclite.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;

import androidx.preference.PreferenceFragmentCompat;

import dorberix.anoclite.service.SynchronizerService;
import dorberix.anoclite.utility.Initializer;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    //region Private Fields

    private final static ILogger logger = LogManager.getLogger();

    //endregion

    //region Protected Fields

    protected Menu menu;

    //endregion

    //region Synchronizer Service

    private SynchronizerService synchronizerService = null;
    /**
     * Set by the bind in onStart; guards the unbind in onStop.
     */
    private boolean isSynchronizerServiceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            synchronizerService = ((SynchronizerService.LocalBinder)service).getService();
            // The service is given the host activity, not this fragment.
            synchronizerService.connect(getActivity());

            isSynchronizerServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            synchronizerService = null;

            logger.warn("onServiceDisconnected called. This happens only if process crashed.");

        }

    };

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Initializer.initialize(getActivity());

    }

    @Override
    public void onStart() {

        super.onStart();

        Intent intent = new Intent(getActivity(), SynchronizerService.class);
        // The bind uses the activity's context, and the unbind in onStop goes through the same
        // activity with the same connection object.
        isSynchronizerServiceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {

        super.onStop();

        if(isSynchronizerServiceBound) {

            // Whether or not the bind has connected, so no bind is left behind.
            getActivity().unbindService(serviceConnection);
            // Reset so that a later onStop with no new bind does not unbind twice.
            isSynchronizerServiceBound = false;

        }

    }

}
