/*
 * Collects a commit message, author name and email, prefilling the last two from default shared
 * preferences and writing them back on each accepted commit. The commit itself runs on a private
 * single-thread executor. Its GitStatus becomes a toast on the UI thread, after which an update
 * broadcast goes out through DialogHelper and the dialog closes. The executor lives as long as the
 * fragment and is shut down in onDestroy.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.anoclite.R;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitStatus;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitCommit extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * One worker thread per dialog instance, so repeated taps queue their commits and run them one
     * after another off the UI thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_commit, container);

        EditText etMessage = view.findViewById(R.id.etMessage);
        EditText etAuthor = view.findViewById(R.id.etAuthor);
        EditText etEmail = view.findViewById(R.id.etEmail);

        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Both keys read as null when nothing was saved yet; TextView.setText treats null as
            // empty text, so the fields then start blank.
            String author = preferences.getString("prefGitAuthor", null);
            String email = preferences.getString("prefGitEmail", null);

            etAuthor.setText(author);
            etEmail.setText(email);
        }

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener((v) -> dismiss());

            view.findViewById(R.id.btnCommit).setOnClickListener((v) -> {
                String message = etMessage.getText().toString();
                String author = etAuthor.getText().toString();
                String email = etEmail.getText().toString();

                // Only length is checked, so a field of spaces passes; a blank field leaves the
                // dialog open with nothing but a log entry.
                if (message.length() == 0 || author.length() == 0 || email.length() == 0) {
                    logger.info("No message, author, email given.");
                    return;
                }

                // Stores the identity just used so the next dialog opens prefilled with it, using
                // the context captured when the view was created.
                if (context != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putString("prefGitAuthor", author).apply();
                    preferences.edit().putString("prefGitEmail", email).apply();
                }

                executorService.execute(() -> {
                    GitStatus gitStatus = Injector.inject(GitService.class).commit(message, author, email);

                    // Once the fragment is detached getActivity returns null, and then no toast,
                    // broadcast or dismiss happens.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            int messageId;

                            // Ok maps to the success text, Conflict to its own error, and every
                            // other status to the generic failure text.
                            if (gitStatus == GitStatus.Ok) {
                                messageId = R.string.git_commit_success;
                            } else if (gitStatus == GitStatus.Conflict) {
                                messageId = R.string.git_error_commit_conflict;
                            } else {
                                messageId = R.string.git_error_commit_failed;
                            }

                            Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();

                            // Sent whatever the outcome, so listeners also refresh after a failed
                            // commit.
                            DialogHelper.notifyCaller(context, GitAction.Default);

                            dismiss();
                        });
                    }
                });
            });
        } catch (Exception e) {
            // Only the setup of the listeners is covered here; exceptions thrown later inside the
            // click handlers do not reach this catch.
            logger.error(e, "Could not handle dialog.");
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
