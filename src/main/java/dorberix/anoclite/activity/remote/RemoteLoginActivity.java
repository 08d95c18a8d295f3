/*
 * Drives remote sign-in. login sends the typed username and password through a LoginTask, and
 * handleLogin either finishes at once or, for STATUS_SCA_ACTIVE, swaps the form for a code,
 * spinner and Cancel button and starts polling. Polling is a chain of one-shot timer tasks two
 * seconds apart; each runs a PollScaTask and schedules the next only while isPolling holds and the
 * reply says to wait. stopPolling is the only place that clears isPolling and restores the form.
 * finishLogin calls it before saving remember-me values and opening RemoteProjectListActivity.
 */
package dorberix.anoclite.activity.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.LoginActivityBase;
import dorberix.anoclite.activity.asynctask.action.LoginRemoteAction;
import dorberix.anoclite.activity.asynctask.task.LoginTask;
import dorberix.anoclite.activity.asynctask.task.PollScaTask;
import dorberix.anoclite.activity.asynctask.task.TaskRunner;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.LoginResult;
import dorberix.anoclite.backend.model.PollScaData;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RemoteLoginActivity extends LoginActivityBase {

    // Create an instance of your logger.
    private static final ILogger logger = LogManager.getLogger();

    /* SCA stuff */
    private Timer pollScaTimer = new Timer();
    /**
     * Set true only when an SCA challenge starts and false only in stopPolling. The poll callback
     * reads it before rescheduling or accepting a success, so Cancel also blocks a late success.
     */
    private boolean isPolling = false;

    /**
     * Stopping first cancels any pending poll and restores the form even when login succeeded
     * without SCA. A null view skips the remember-me step, leaving the stored values as they were.
     */
    private void finishLogin(View view) {
        //Stop checking for login status.
        stopPolling();

        //If remember me was checked save the values in the settings.
        if (view != null) {
            CheckBox cbRememberMe = view.findViewById(R.id.cbRememberMe);

            if (cbRememberMe.isChecked()) {
                String username = ((EditText) view.findViewById(R.id.tfUsername)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.tfPassword)).getText().toString();

                setRememberMe(username, password);
            } else {
                unsetRememberMe();
            }
        }

        // Both the direct and the SCA path open RemoteProjectListActivity here; nothing in this
        // method finishes the current screen.
        Intent intent = new Intent(getActivity(), RemoteProjectListActivity.class);
        startActivity(intent);
    }

    /**
     * Each call that passes the checks schedules exactly one poll 2000 ms ahead, and the chain
     * goes on only when the callback calls pollSca again. A missing context or token ends SCA
     * through stopPolling before anything is scheduled.
     */
    private void pollSca(final UUID token) {
        Context context = getContext();

        if (context == null) {
            logger.warn("[pollSca] No context.");
            stopPolling();
            return;
        }

        if (token == null) {
            logger.warn("[pollSca] No token.");
            stopPolling();
            return;
        }

        final IRemote remote = Remote.getInstance(context);

        // Timer.schedule with a delay runs the task once, on the Timer's own background thread,
        // not repeatedly.
        pollScaTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    PollScaData pollScaData = new PollScaData();
                    pollScaData.scaToken = token;

                    // The TimerTask only starts the async PollScaTask, and the result lambda
                    // decides what happens: null stops, STATUS_OK while polling finishes,
                    // STATUS_SCA_WAIT reschedules, and anything else stops.
                    TaskRunner.getInstance().executeAsync(new PollScaTask(remote, pollScaData), (pollScaResult) -> {
                        if (pollScaResult == null) {
                            logger.info("[pollScaTimer] Error.");
                            stopPolling();
                        } else {
                            logger.info("[pollScaTimer] Result: " + pollScaResult.status);

                            // Handle result; a success that arrives after Cancel does not log in.
                            if (pollScaResult.status == Constant.STATUS_OK && isPolling) {
                                // Record the name typed in the form, as a status-0 login does, then finish the login.
                                View view = getView();
                                if (view != null) {
                                    SystemInformation.getInstance().setLastLoginName(((EditText) view.findViewById(R.id.tfUsername)).getText().toString());
                                }
                                finishLogin(view);
                            } else if (pollScaResult.status == Constant.STATUS_SCA_WAIT) {
                                logger.info("[pollScaTimer] Continue polling.");

                                // This is checked again because Cancel may have run while the poll
                                // was in flight; without it, a cancelled session would keep
                                // polling on the new Timer.
                                if (isPolling) {
                                    pollSca(token);
                                }
                            } else {
                                logger.info("[pollScaTimer] Stop polling.");
                                // This branch also catches a STATUS_OK that arrives after Cancel,
                                // because isPolling is then false.
                                stopPolling();
                            }
                        }
                    });
                } catch (Exception ex) {
                    // The exception is only logged. This run schedules no further poll, and
                    // isPolling and the SCA views stay as they are.
                    logger.warn("[pollScaTimer] Exception: " + ex.getMessage() + ". Ignore it.");
                }
            }
        }, 2000);
    }

    /**
     * Clearing isPolling first makes any poll still in flight stop instead of rescheduling or
     * finishing. The visibility changes below exactly reverse the ones handleLogin makes for
     * STATUS_SCA_ACTIVE.
     */
    private void stopPolling() {
        isPolling = false;
        pollScaTimer.cancel();
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so a fresh one is
        // needed before the next SCA session can poll.
        pollScaTimer = new Timer();

        View view = getView();

        if (view != null) {
            view.findViewById(R.id.lblPleaseLogin).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lblNoAccount).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tilUsername).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tilPassword).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llRememberMe).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llLogin).setVisibility(View.VISIBLE);

            view.findViewById(R.id.tvDescSca).setVisibility(View.GONE);
            view.findViewById(R.id.tvCodeSca).setVisibility(View.GONE);
            view.findViewById(R.id.pbSpinner).setVisibility(View.GONE);
            view.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        }
    }

    @Override
    public void handleLogin(LoginResult loginResultContainer) {
        logger.debug("Login status: " + loginResultContainer.status);

        if (loginResultContainer.status == Constant.STATUS_OK) {
            finishLogin(getView());
        } else if (loginResultContainer.status == Constant.STATUS_SCA_ACTIVE) {
            View view = getView();

            // Without a view nothing changes and no polling starts, so the SCA code is never
            // shown.
            if (view != null) {
                view.findViewById(R.id.lblPleaseLogin).setVisibility(View.GONE);
                view.findViewById(R.id.lblNoAccount).setVisibility(View.GONE);
                view.findViewById(R.id.tilUsername).setVisibility(View.GONE);
                view.findViewById(R.id.tilPassword).setVisibility(View.GONE);
                view.findViewById(R.id.llRememberMe).setVisibility(View.GONE);
                view.findViewById(R.id.llLogin).setVisibility(View.GONE);

                view.findViewById(R.id.tvDescSca).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tvCodeSca).setVisibility(View.VISIBLE);
                view.findViewById(R.id.pbSpinner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);

                logger.info("[login] Sca code: " + loginResultContainer.code);
                ((TextView) (view.findViewById(R.id.tvCodeSca))).setText(loginResultContainer.code);

                // Cancel only calls stopPolling; it sends nothing to the server.
                Button btnCancel = view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(view1 -> stopPolling());

                // isPolling must be true before the first pollSca, because the callback checks it
                // before continuing or finishing.
                isPolling = true;
                pollSca(loginResultContainer.token);
            }
        } else if (loginResultContainer.status == Constant.STATUS_NO_CONNECTION) {
            Toast.makeText(getActivity(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
        } else if (loginResultContainer.status == Constant.STATUS_LOGIN_MISSING_FIELD) {
            Toast.makeText(getActivity(), R.string.errorLoginMissingField, Toast.LENGTH_SHORT).show();
        } else if (loginResultContainer.status == Constant.STATUS_LOGIN_INVALID_CREDENTIALS) {
            Toast.makeText(getActivity(), R.string.errorLoginInvalidUsernameOrPassword, Toast.LENGTH_SHORT).show();
        } else if (loginResultContainer.status == Constant.STATUS_LOGIN_INACTIVE) {
            Toast.makeText(getActivity(), R.string.errorLoginYourAccountHasBeenDeactivated, Toast.LENGTH_SHORT).show();
        } else {
            // Any status not listed gets the generic could-not-log-in toast.
            Toast.makeText(getActivity(), R.string.errorLoginCouldNotLoginUser, Toast.LENGTH_SHORT).show();
        }
    }

    /* TASK METHODS */

    @Override
    protected void login(String username, String password) {
        // This screen, which overrides handleLogin, is passed to LoginRemoteAction together with
        // the filled LoginData.
        LoginData loginData = new LoginData();
        loginData.username = username;
        loginData.password = password;

        LoginRemoteAction loginRemoteAction = new LoginRemoteAction(this, getResources().getString(R.string.dialogLoggingIn), loginData);
        LoginTask task = new LoginTask(loginRemoteAction);
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
