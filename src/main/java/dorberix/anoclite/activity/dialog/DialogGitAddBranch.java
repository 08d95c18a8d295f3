/*
 * Creates a local Git branch with the typed name through GitService on a background thread, then
 * reports the outcome on the UI thread. On Ok it notifies the caller through DialogHelper with
 * GitAction.Default and closes. AlreadyExists, HeadNotFound and any other status each show their
 * own long toast and leave the dialog open, so the name can be changed. The executor lives as long
 * as the fragment and is shut down in onDestroy.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.anoclite.R;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitStatus;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitAddBranch extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * One thread per dialog, so repeated taps on Add queue their branch creations and run them one
     * after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_add_branch, container);
        EditText etNewBranch = view.findViewById(R.id.etNewBranch);

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

            view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
                String newBranch = etNewBranch.getText().toString();

                // An empty name is only logged; the text is not trimmed, so a name made only of
                // spaces passes this check.
                if (newBranch.length() == 0) {
                    logger.info("No branch information given.");
                    return;
                }

                executorService.execute(() ->{
                    // Both the service lookup and addLocalBranch run on the worker thread, which
                    // keeps Git work off the UI thread.
                    GitService gitService = Injector.inject(GitService.class);
                    GitStatus status = gitService.addLocalBranch(newBranch);

                    Activity activity = getActivity();
                    // If the fragment was detached meanwhile, the result is dropped without
                    // feedback, although the branch may already exist.
                    if (activity == null) {
                        return;
                    }

                    // Toasts, dismiss and the caller notification touch the UI, so they are posted
                    // back to the UI thread.
                    activity.runOnUiThread(() -> {
                        if (status == GitStatus.Ok) {
                            DialogHelper.notifyCaller(getContext(), GitAction.Default);
                            dismiss();
                        } else if (status == GitStatus.AlreadyExists) {
                            Toast toast = Toast.makeText(getContext(), R.string.git_error_add_local_branch_exists, Toast.LENGTH_LONG);
                            toast.show();
                        } else if (status == GitStatus.HeadNotFound) {
                            Toast toast = Toast.makeText(getContext(), R.string.git_error_add_local_branch_no_head, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getContext(), R.string.git_error_add_local_branch, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                });
            });
        } catch (Exception exception) {
            logger.error(exception, "Could not handle dialog.");
        }

        return view;
    }

    /**
     * Work already queued still runs to its end; the worker thread then ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }
}
