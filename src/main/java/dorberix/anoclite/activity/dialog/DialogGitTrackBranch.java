/*
 * Asks for confirmation before setting a local branch to track a remote one, naming both from the
 * "local-branch" and "remote-branch" arguments. On confirmation the tracking call runs on a
 * private single-thread executor, and the update broadcast and dismiss are posted back to the UI
 * thread. The executor is shut down in onDestroy.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitTrackBranch extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * One worker thread per dialog instance keeps the tracking call off the UI thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_track_branch, container);

        Context context = AnocApplication.getAppContext();

        String localBranch = null;
        String remoteBranch = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            localBranch = bundle.getString("local-branch");
            remoteBranch = bundle.getString("remote-branch");
        }

        // Both branch names must be present, along with an application context, or the dialog
        // closes at once.
        if (context == null || localBranch == null || remoteBranch == null) {
            dismiss();

            return view;
        }

        TextView tvDesc = view.findViewById(R.id.tvDesc);
        // Both names appear in the text, but only the local one is passed to enableTracking below.
        tvDesc.setText(getString(R.string.git_track_branch_desc, localBranch, remoteBranch));

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            executorService.execute(() -> {
                // Runs on the worker thread with credentials from GitUtility; whatever it returns,
                // the dialog then refreshes the caller and closes.
                Injector.inject(GitService.class).enableTracking(bundle.getString("local-branch"), GitUtility.getCredentials(context));

                // Once the fragment is detached getActivity returns null, and then neither the
                // broadcast nor the dismiss happens.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        DialogHelper.notifyCaller(context, GitAction.Default);

                        dismiss();
                    });
                }
            });
        });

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
