/*
 * A bound Android service that runs cloud synchronization on a timer. The first bind schedules a
 * task every 20 seconds. Each run waits until an activity has connected a context, then asks the
 * factory for the first linked synchronizer, using Box credentials chosen by package name. It
 * skips the run when offline; otherwise it refreshes the root folder, authenticates and
 * synchronizes while the spinners of connected activities are shown. Activities call connect after
 * binding and disconnect when leaving, and syncObject guards the context and activity list shared
 * between the UI thread and the timer thread. Unbinding cancels the timer and clears the list.
 */
package dorberix.verblibrary.service;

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

import dorberix.verblibrary.activity.BaseActivity;
import dorberix.verblibrary.activity.BaseFragmentActivity;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.Network;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class SynchronizerService extends Service {
	private static final ILogger logger = LogManager.getLogger();
	/**
	 * Timer runs its tasks on one thread, so a run that lasts longer than this, such as a sync
	 * followed by the 5 second pause, delays the next one.
	 */
	private int INTERVAL = 1000 * 20; // 20 seconds
	private Timer timer = new Timer();
	/**
	 * Only the bind that raises the count to 1 starts the timer; disconnect lowers the count and
	 * stopService resets it to 0.
	 */
	private AtomicInteger bindCounter = new AtomicInteger();
	private final IBinder mBinder = new LocalBinder();
	private final Object syncObject = new Object();

	/**
	 * Null until the first connect, and the timer task polls until it is set.
	 */
	private Context context = null;
	/**
	 * Copied under the lock before each spinner update, so the UI calls run without holding
	 * syncObject.
	 */
	private List<Activity> activities = new Vector<Activity>();
	private volatile boolean isRunning = false;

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

	@Override
	public IBinder onBind(Intent intent) {
		// For example, the first bind gives a count of 1 and schedules the timer, while a second
		// bind only returns the binder.
		int currentCount = bindCounter.incrementAndGet();
		logger.debug("Number of bound activities: " + currentCount);
		if (currentCount == 1) {
			logger.debug("Start the synchronization service");
			startService();
		}
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.debug("Stop the synchronization service");
		stopService();
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	public void connect(final Activity activity) {
		synchronized (syncObject) {
			// The most recently connected activity becomes the context used for syncing.
			context = activity;
			activities.add(activity);
		}
	}

	public void disconnect(final Activity activity) {
		synchronized (syncObject) {
			bindCounter.decrementAndGet();
			activities.remove(activity);
			// A disconnected activity may be destroyed, so syncing goes on with the application.
			if (context == activity)
				context = getApplicationContext();
		}
	}

	/**
	 * Returns the client id and secret as a two-element array: the pro pair by default, or the
	 * lite pair when the package name matches.
	 */
	private String[] getBoxStuff() {
		String boxClientId = Constant.BOX_CLIENT_ID_PRO;
		String boxClientSecret = Constant.BOX_CLIENT_SECRET_PRO;
		if(this.getContext().getPackageName().equals("dorberix.anoclite")) {
			boxClientId = Constant.BOX_CLIENT_ID_LITE;
			boxClientSecret = Constant.BOX_CLIENT_SECRET_LITE;
		}
		return new String[]{boxClientId, boxClientSecret};
	}
	
	public CloudSyncerType getCloudSyncerType() {
		String [] items = getBoxStuff();
		// The factory checks Dropbox before Box, so Dropbox is reported when both are linked.
		ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(getContext(), items[0], items[1]);
		if(syncer != null && syncer.isLinked()) {
			if(syncer instanceof DropboxV2Syncer) {
				return CloudSyncerType.Dropbox;
			} else
				if(syncer instanceof BoxSyncer) {
					return CloudSyncerType.Box;
				}
			// A linked syncer of any other class counts as None.
			return CloudSyncerType.None;
		} else {
			return CloudSyncerType.None;
		}
	}
	
	public boolean isRunning() {
		return isRunning;
	}

	private void startService() {
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				
				// Blocks the timer thread with one-second polls until an activity has supplied a
				// context.
				while (getContext() == null) {
					waitInMs(1000);
				}
				String [] items = getBoxStuff();
				
				ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(getContext(), items[0], items[1]);
				if (syncer != null && syncer.isLinked()) {

					// When offline, the spinner is cleared and the work waits for the next tick.
					if (!Network.isConnectionAvailable(getContext())) {
						logger.debug("No network connection available. Do nothing.");
						hideSpinner();
						return;
					}

					// set the root folder in case it changed
					syncer.setRootFolderLocation();

					showSpinner();
					// Exceptions are caught so that the single Timer thread survives a failed sync
					// and later runs still happen.
					try {
						syncer.authenticate();
						syncer.synchronize();
					} catch (Exception e) {
						logger.error(e, "Could not synchronize");
					}

					hideSpinner();

					// then sleep for a little bit, so that the user has time to
					// navigate to a different screen. Otherwise it looks
					// too confusing.
					waitInMs(5000);

				} else {
					// The syncer may be null here, in which case it is logged as "null".
					logger.debug("Synchronizer ('" + syncer
							+ "') is not linked. Do nothing.");
					hideSpinner();
				}
			}
		}, 0, INTERVAL);
	}

	private void stopService() {
		// The list is cleared and the count reset, so later binds and connects start from an empty
		// state.
		isRunning = false;
		timer.cancel();
		activities.clear();
		bindCounter.set(0);
	}

	private void showSpinner() {
		// isRunning is volatile, so the UI thread reads the spinner state the timer thread set.
		isRunning = true;
		List<Activity> copy;
		synchronized (syncObject) {
			copy = new Vector<Activity>(activities);
		}
		for (Activity activity : copy) {
			// The two checks are independent; an activity of neither base class gets no spinner
			// update.
			if (activity instanceof BaseActivity) {
				final BaseActivity a = (BaseActivity) activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						a.startSpinner();
					}
				});
			}
			if (activity instanceof BaseFragmentActivity) {
				final BaseFragmentActivity a = (BaseFragmentActivity) activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						a.startSpinner();
					}
				});
			}
		}
	}

	private void hideSpinner() {
		isRunning = false;
		List<Activity> copy;
		synchronized (syncObject) {
			copy = new Vector<Activity>(activities);
		}
		for (Activity activity : copy) {
			if (activity instanceof BaseActivity) {
				final BaseActivity a = (BaseActivity) activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						a.stopSpinner();
					}
				});
			}
			if (activity instanceof BaseFragmentActivity) {
				final BaseFragmentActivity a = (BaseFragmentActivity) activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						a.stopSpinner();
					}
				});
			}
		}
	}

	/**
	 * An interrupt is logged and swallowed, so the wait ends early and the interrupt status is
	 * lost.
	 */
	private void waitInMs(int ms) {
		try {
			logger.debug("Wait a little bit (" + ms + "ms)");
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			logger.error(e, "Could not wait");
		}
	}

}
