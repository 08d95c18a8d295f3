/*
 * Base screen that lists projects for one place, "Local" or "Remote" as reported by getPlace, and
 * reloads that list whenever refresh is called: on creation, on resume, from the refresh menu
 * item, from a local "update" broadcast or after a successful clone. Each reload takes the only
 * permit of a semaphore. For a local list it first waits on a running cloud sync behind a progress
 * dialog. It then fetches the list through getProjectListAction on a single background thread,
 * installs a new adapter on the UI thread and releases the permit there. Clicks, new-project
 * creation, removal and renaming are left to subclasses; a long click records
 * currentProjectPosition and opens a handle dialog. Clone jobs from the broadcast run on that same
 * thread, so clones, sync waits and list fetches never overlap.
 */
package dorberix.anoclite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.asynctask.GetProjectListActionBase;
import dorberix.anoclite.activity.dialog.DialogGenericTextOk;
import dorberix.anoclite.activity.dialog.DialogMaximumReached;
import dorberix.anoclite.activity.dialog.DialogProjectHandle;
import dorberix.anoclite.activity.dialog.DialogProjectHandleLocal;
import dorberix.anoclite.adapter.ProjectListAdapter;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitCredentials;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitStatus;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.service.SyncerProgress;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public abstract class ProjectListActivityBase extends BaseActivity {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Replaced with a new adapter on every successful load rather than updated in place, so it
     * always holds the last fetched list.
     */
    protected ArrayAdapter<ProjectBase> arrayAdapter = null;
    /**
     * Single fair permit guarding a project-list load. It is taken with tryAcquire, so a refresh
     * arriving during a load is dropped, not queued. It is given back on every path that ends a
     * load: the fetch result in loadProjects, the sync timeout, or an exception.
     */
    private final Semaphore semGetProjectListTask = new Semaphore(1, true);
    /**
     * Set by the long-click handler just before the handle dialog opens; it stays -1 until the
     * first long click.
     */
    protected int currentProjectPosition = -1;
    protected abstract void handleProjectListItemClick(AdapterView<?> adapterView, View view, int position, long l);
    protected abstract void handleProjectNewClick(String projectName);
    /**
     * Compared with "Local" and "Remote": only "Local" waits for a cloud sync and gets the local
     * handle dialog, and only "Remote" hides the clone menu item.
     */
    protected abstract String getPlace();
    
    /**
     * Must already be set when onCreate runs; otherwise onCreate only logs an error and starts no
     * load.
     */
    protected GetProjectListActionBase getProjectListAction = null;
    
    /**
     * One worker thread, so clone jobs, sync waits and list fetches queued here run strictly one
     * after another.
     */
    protected final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Registered only between onStart and onStop, for local broadcasts with action "update".
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            logger.info("[onReceive] Received update.");
            // The value is -1 when the extra is absent, and the >= 0 check keeps valueOf from
            // being called with it; any action other than a clone just reloads the list.
            final int action = intent.getIntExtra("action", -1);

            if (action >= 0 && GitAction.valueOf(action) == GitAction.Clone) {
                final String url = intent.getStringExtra("url");

                final String basePath = intent.getStringExtra("basePath");
                final String userName = intent.getStringExtra("userName");
                final String password = intent.getStringExtra("password");

                // The wait dialog is shown on the UI thread before the clone job is queued, and it
                // is dismissed from the job's UI callback.
                showWait(R.string.cloningPleaseWait);
                executorService.execute(() -> {
                    GitCredentials credentials = null;
                    // Credentials are passed only when the user name or the password is non-empty;
                    // two empty strings mean a clone without credentials.
                    if (userName.length() > 0 || password.length() > 0) {
                        credentials = new GitCredentials(userName, password);
                    }
                    GitService gitService = Injector.inject(GitService.class);
                    final GitStatus status = gitService.clone(url, basePath, credentials);
                    // Result handling goes back to the UI thread because it dismisses the dialog
                    // and shows toasts.
                    runOnUiThread(() -> {
                        dismissWait();
                        if (status == GitStatus.Ok) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_success, Toast.LENGTH_SHORT).show();

                            // Credentials are stored only after a successful clone, so values from
                            // a failed attempt are not saved.
                            if (userName.length() > 0 || password.length() > 0) {
                                GitUtility.setCredentials(new GitCredentials(userName, password), context);
                            }

                            // Reload so that the newly cloned project appears in the list.
                            refresh();
                        } else if (status == GitStatus.NoConnection) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_no_connection, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.InvalidCredentials) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_invalid_credentials, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.AlreadyExists) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_already_exists, Toast.LENGTH_SHORT).show();
                        } else if (status == GitStatus.AndroidVersion) {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_android_version, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.git_clone_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            } else {
                refresh();
            }
        }
    };

    /*
        When the loadProjectList is called, we will first check if we need to load the project list for local or for remote.
        If we are looking at local and a sync is running, then we want to wait for the sync to end.
        We will show a progress dialog to indicate the sync progress.

        If we are not syncing, then we just load the project list.
     */
    private void executeGetProjectListTask() {
        try {
            logger.info("[executeGetProjectListTask]");
            // This check does not block: if another load holds the permit, the call returns at
            // once.
            if (!semGetProjectListTask.tryAcquire()) {
                logger.warn("[executeGetProjectListTask] Already processing. Do nothing.");
                return;
            }
            logger.info("[executeGetProjectListTask] Start");
            final ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(getApplicationContext());
            // Only local lists wait for a running sync; remote lists, and local lists with no
            // syncer or an idle one, go straight to loading.
            if (getPlace().equals("Local") && syncer != null && syncer.isSyncing()) {
                // Use the dialog and show message:
                // "Synchronizing with the server. Please wait..."
                showWait(R.string.synchronizingPleaseWait, false);
                // Polling runs on the worker thread, which leaves the UI thread free to redraw the
                // progress dialog.
                executorService.execute(() -> {
                    // Wait until finished (try this max for 60 seconds)
                    int counter = 0;
                    boolean exit = false;
                    // Each pass posts a progress update and sleeps one second. The loop ends when
                    // syncing stops, or once the counter passes 60, which is after about 61
                    // completed sleeps.
                    while (syncer.isSyncing() && !exit) {
                        try {
                            logger.info("Wait until sync is finished: " + syncer.getProgress());

                            runOnUiThread(() -> {
                                final SyncerProgress progress = syncer.getProgress();
                                setMessage(getString(R.string.synchronizingProgress, progress.done, progress.total));
                                // Percent done is zero when either count is zero, which avoids
                                // dividing by a zero total; for example, 3 of 12 gives (3/12)*100
                                // = 25.
                                final int percentage = progress.done != 0 && progress.total != 0 ? (int) ((((float) progress.done) / ((float) progress.total)) * 100) : 0;
                                setProgressValue(percentage);
                            });

                            Thread.sleep(1000);
                            counter++;
                            // Wait up to 60 seconds
                            if (counter > 60) {
                                logger.warn("[loadProjectList] Stop waiting since we waited long enough.");
                                exit = true;
                            }
                        } catch (InterruptedException e) {
                            logger.warn(e, "Could not wait.");
                        }
                    }

                    runOnUiThread(() -> {
                        // We need to get back to the UI thread in case we are showing a message.
                        // Otherwise the inflater might complain:
                        // ViewRootImpl$CalledFromWrongThreadException: Only the original thread that created a view hierarchy can touch its views.

                        if (syncer.isSyncing()) {
                            // If the sync is still running we cancel
                            semGetProjectListTask.release();
                            // No load follows in this branch, so the permit is released first and
                            // the user is then told that the sync took too long.
                            dismissWait();
                            final DialogGenericTextOk dialogGenericTextOk = new DialogGenericTextOk();
                            final Bundle bundle2 = new Bundle();
                            bundle2.putString("message", getString(R.string.syncTooLong));
                            dialogGenericTextOk.setArguments(bundle2);
                            dialogGenericTextOk.show(getSupportFragmentManager(), "DialogGenericTextOk");
                        } else {
                            try {
                                // Passing true makes loadProjects reuse the wait dialog already on
                                // screen and only change its text.
                                loadProjects(true);
                            } catch (Exception e2) {
                                // If loadProjects throws before queuing its fetch, the finally
                                // block that would release the permit never runs, so the permit is
                                // released here instead.
                                semGetProjectListTask.release();
                                Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                });
            } else {
                // With no sync to wait for, loadProjects opens its own wait dialog.
                loadProjects(false);
            }
        } catch (Exception e) {
            // A failure before a load is queued releases the permit, tells the user and closes the
            // activity.
            semGetProjectListTask.release();
            Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows or updates the wait dialog and fetches the list on the worker thread. Then, on the UI
     * thread, it dismisses the dialog, installs a new ProjectListAdapter on lvProjects and always
     * releases the permit. The caller must already hold that permit.
     */
    private void loadProjects(final boolean wasDialogDisplayed) {
        logger.info("[loadProjects] Load project via task.");
        if (wasDialogDisplayed) {
            setMessage(R.string.loadingProjectsPleaseWait);
        } else {
            showWait(R.string.loadingProjectsPleaseWait);
        }
        executorService.execute(() -> {
            Vector<ProjectBase> projectList = getProjectListAction.getProjectList();
            runOnUiThread(() -> {
                try {
                    dismissWait();
                    // A null list means the fetch failed; the previous adapter stays and the user
                    // is asked to press refresh.
                    if (projectList != null) {
                        arrayAdapter = new ProjectListAdapter(ProjectListActivityBase.this, projectList);
                        ((ListView) findViewById(R.id.lvProjects)).setAdapter(arrayAdapter);
                    } else {
                        logger.error("Could not get project list. Please press 'Refresh' button");
                        Toast.makeText(getApplicationContext(), R.string.pressRefreshToGetProjectList, Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    // The release sits in finally, so an exception while building the adapter
                    // cannot block later refreshes.
                    semGetProjectListTask.release();
                }
            });
        });
    }

    private void setProjectListEventHandler() {
        ListView listView = findViewById(R.id.lvProjects);
        listView.setOnItemClickListener(this::handleProjectListItemClick);

        // Returning true consumes the long click, so it does not also fire the item click.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            currentProjectPosition = position;
            showProjectHandleDialog();

            return true;
        });
    }

    private void setProjectNewEventHandler() {
        ImageView btnProjectNew = findViewById(R.id.btnProjectNew);
        btnProjectNew.setOnClickListener(v -> {
            logger.info("Create a new project");

            try {
                EditText etProjectNew = findViewById(R.id.etProjectNew);
                // Surrounding whitespace is trimmed before validation, so "  ab  " is checked as
                // "ab".
                String projectName = etProjectNew.getText().toString().trim();
                if (Validator.isValidProjectName(projectName)) {
                    handleProjectNewClick(projectName);
                } else {
                    // The message is formatted with Constant.MIN_PROJECTNAME_LENGTH as the
                    // required minimum length.
                    Toast.makeText(ProjectListActivityBase.this,
                            getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
                                    Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                logger.error(e, "The following exception occurred while creating the new project");
                Toast.makeText(ProjectListActivityBase.this, R.string.couldNotCreateProject, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProjectHandleDialog() {
        DialogFragment dialog;
        // Only the local dialog receives the long-clicked project's name, under "project-name";
        // the remote dialog gets no arguments.
        if (getPlace().equals("Local")) {
            dialog = new DialogProjectHandleLocal();
            /*
                Get the project name and set it as the default value.
             */
            ListView listView = findViewById(R.id.lvProjects);
            // Relies on currentProjectPosition having just been set by the long-click handler.
            ProjectBase project = (ProjectBase) listView.getItemAtPosition(currentProjectPosition);
            Bundle args = new Bundle();
            args.putString("project-name", project.getName());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "dialog_handle_project_local");
        } else {
            dialog = new DialogProjectHandle();
            dialog.show(getSupportFragmentManager(), "dialog_handle_project");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projectlist);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        setProjectListEventHandler();
        setProjectNewEventHandler();

        // The refresh from onResume that follows creation is dropped by tryAcquire, because this
        // first load still holds the permit until its UI callback runs.
        if (getProjectListAction != null) {
            refresh();
        } else {
            logger.error("Please set 'getProjectListAction' before calling this activity");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored on the inherited menu field before it is inflated.
        this.menu = menu;

        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The light theme gets the light menu resource, and every other theme gets the dark one.
        if (ThemeUtility.getAppTheme(sharedPreferences) == R.style.AppThemeLight) {
            menuInflater.inflate(R.menu.menu_project_list_theme_light, menu);
        } else {
            menuInflater.inflate(R.menu.menu_project_list_theme_dark, menu);
        }

        if (getPlace().equals("Remote")) {
            //We can't clone on when we already work on the remote
            menu.removeItem(R.id.menuItemGitClone);
        }

        initSpinner();

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Work already handed over still runs; the worker thread ends after it.
        executorService.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // A manual refresh is subject to the same one-load-at-a-time permit.
        if (item.getItemId() == R.id.menuItemRefresh) {
            refresh();
            return true;
        }

        // Other items are not handled here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so broadcasts sent while the activity is stopped
        // are not received and start no reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("update"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Single entry point for reloading; every trigger goes through the permit check in
     * executeGetProjectListTask.
     */
    public void refresh() {
        executeGetProjectListTask();
    }

    public abstract void removeCurrentProject();
    public abstract void renameProject(String newName);

    /**
     * Passes the text under "message" and shows the dialog through the inherited tryShowDialog.
     */
    protected void showMaximumReachedDialog(String message) {
        final DialogMaximumReached dialog = new DialogMaximumReached();
        final Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        tryShowDialog(dialog, "DialogMaximumReached");
    }
}
