/*
 * Bound Android service that runs cloud synchronization on a timer while activities are bound. The
 * first onBind starts a Timer task every 20 seconds. Each run waits for a connected activity's
 * context and skips when the syncer from CloudSynchronizerFactory is unlinked or there is no
 * network; otherwise it sets the root folder, authenticates and synchronizes. connect and
 * disconnect share one lock with the spinner helpers, so the spinner of every registered activity
 * is started and stopped on its UI thread around a run. onUnbind stops the timer and clears all
 * registrations.
 */
package dorberix.anoclite.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import dorberix.anoclite.activity.BaseActivity;
import dorberix.anoclite.activity.BaseFragmentActivity;
import dorberix.anoclite.utility.Network;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class SynchronizerService extends Service {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Timer period in milliseconds, so a sync attempt is scheduled every 20 seconds.
     */
    private int INTERVAL = 20000;
    /**
     * A Timer runs its tasks on one background thread, so sync runs never overlap; a run that
     * overruns the period makes the next ones start back to back.
     */
    private Timer timer = new Timer();
    /**
     * Counts binds; the first one starts the timer.
     */
    private AtomicInteger bindCounter = new AtomicInteger();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Guards context and activities between the timer thread and the callers of connect and
     * disconnect.
     */
    private final Object syncObject = new Object();
    /**
     * Context handed to the syncer factory; null until an activity connects.
     */
    private Context context = null;
    private List<Activity> activities = new Vector<>();
    private boolean isRunning = false;

    public class LocalBinder extends Binder {
        public SynchronizerService getService() {
            return SynchronizerService.this;
        }
    }

    private Context getContext() {
        synchronized (syncObject) {
            return context;
        }
    }

    /**
     * Clears isRunning and posts stopSpinner to each registered activity's UI thread.
     */
    private void hideSpinner() {
        isRunning = false;

        // Create a copy of all activities for thread safety, then update in UI thread
        List<Activity> activitiesCopy;
        synchronized (syncObject) {
            activitiesCopy = new Vector<>(activities);
        }

        for (Activity act : activitiesCopy) {
            if (act instanceof BaseActivity) {
                final BaseActivity activityFinal = (BaseActivity) act;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.stopSpinner();
                    }
                });
            }

            if (act instanceof BaseFragmentActivity) {
                final BaseFragmentActivity activityFinal = (BaseFragmentActivity) act;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.stopSpinner();
                    }
                });
            }
        }
    }

    /**
     * Mirror of hideSpinner: sets isRunning and posts startSpinner to each registered activity.
     */
    private void showSpinner() {
        isRunning = true;

        // Create a copy of all activities for thread safety, then update in UI thread
        List<Activity> activitiesCopy;
        synchronized (syncObject) {
            activitiesCopy = new Vector<>(activities);
        }

        for (Activity act : activitiesCopy) {
            if (act instanceof BaseActivity) {
                final BaseActivity activityFinal = (BaseActivity) act;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.startSpinner();
                    }
                });
            }

            if (act instanceof BaseFragmentActivity) {
                final BaseFragmentActivity activityFinal = (BaseFragmentActivity) act;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.startSpinner();
                    }
                });
            }
        }
    }

    private void startService() {
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Context currentContext;
                // Polls once a second until an activity has connected, holding the timer thread
                // meanwhile.
                while (true) {
                    currentContext = getContext();
                    if (currentContext != null) {
                        break;
                    } else {
                        waitInMs(1_000);
                    }
                }

                ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());
                // A missing or unlinked syncer, and below it a lost connection, end the run early
                // with the spinner hidden.
                if (synchronizer == null || !synchronizer.isLinked()) {
                    logger.debug("Synchronizer ('" + synchronizer + "') is not linked. Do nothing.");
                    hideSpinner();
                    return;
                }

                if (!Network.isConnectionAvailable(currentContext)) {
                    logger.debug("No network connection available. Do nothing.");
                    hideSpinner();
                    return;
                }

                // The root folder is read from preferences before authentication and the sync
                // itself.
                synchronizer.setRootFolderLocation();

                showSpinner();

                // Any exception is logged here, because an uncaught one would end the Timer thread
                // and stop all later runs.
                try {
                    synchronizer.authenticate();
                    synchronizer.synchronize();
                } catch (Exception e) {
                    logger.error(e, "Could not synchronize");
                }

                hideSpinner();
                // The 5 second pause still counts as run time, so it delays the next run whenever
                // the period has already passed.
                waitInMs(5_000);
            }
        }, 0, INTERVAL);
    }

    /**
     * Cancels the timer and forgets every activity and the bind count; the context field is left
     * as it was.
     */
    private void stopService() {
        this.isRunning = false;
        timer.cancel();
        activities.clear();
        bindCounter.set(0);
    }

    /**
     * An interrupt ends the wait early and is only logged.
     */
    private void waitInMs(int ms) {
        try {
            logger.debug("Wait a little bit (" + ms + "ms)");
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            logger.error(ie, "Could not wait");
        }
    }

    /**
     * The newest activity becomes the context used for syncing; connecting the same activity twice
     * adds it twice.
     */
    public void connect(Activity context) {
        synchronized (syncObject) {
            this.context = context;
            this.activities.add(context);
        }
    }

    /**
     * Removes one registration and lowers the bind count.
     */
    public void disconnect(Activity activity) {
        synchronized (syncObject) {
            bindCounter.decrementAndGet();
            this.activities.remove(activity);
            // Syncing goes on with the most recently connected activity left, or waits for the next.
            if (this.context == activity) {
                this.context = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            }
        }
    }

    /**
     * Maps the current syncer to its CloudSyncerType, giving None when no syncer is linked or its
     * class is not one of the two listed.
     */
    public CloudSyncerType getCloudSyncerType() {
        ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());

        if (synchronizer == null || !synchronizer.isLinked()) {
            return CloudSyncerType.None;
        } else if (synchronizer instanceof DropboxV2Syncer) {
            return CloudSyncerType.Dropbox;
        } else if (synchronizer instanceof BoxSyncer) {
            return CloudSyncerType.Box;
        } else {
            return CloudSyncerType.None;
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Only the bind that raises the count to 1 starts the timer.
     */
    @Override
    public IBinder onBind(Intent arg) {
        int count = bindCounter.incrementAndGet();

        logger.debug("Number of bound activities: " + count);

        if (count == 1) {
            logger.debug("Start the synchronization service");
            startService();
        }

        return mBinder;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("Stop the synchronization service");
        stopService();
        return true;
    }
}
