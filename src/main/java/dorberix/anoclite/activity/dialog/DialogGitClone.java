/*
 * Collects a Git URL and credentials and passes them to the caller through DialogHelper with
 * GitAction.Clone; the clone itself happens outside this dialog. Credentials stored through
 * GitUtility fill in the username and password fields. The clone target is always the "Local"
 * folder under the app directory.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitCredentials;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitClone extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_clone, container);
        EditText etGitClone = view.findViewById(R.id.etGitClone);
        EditText etUsername = view.findViewById(R.id.etUsername);
        EditText etPassword = view.findViewById(R.id.etPassword);

        // Captured once when the view is built and reused by the click handler for the
        // notification.
        final Context context = getContext();
        GitCredentials credentials = GitUtility.getCredentials(context);
        if (credentials != null) {
            etUsername.setText(credentials.getUsername());
            etPassword.setText(credentials.getPassword());
        }

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

            view.findViewById(R.id.btnClone).setOnClickListener(v -> {
                String localUsername = etUsername.getText().toString();
                String localPassword = etPassword.getText().toString();
                String gitUrl = etGitClone.getText().toString();

                // Only an empty URL is rejected and its format is not checked. An empty username
                // or password is passed on as an empty string.
                if (gitUrl.length() == 0) {
                    logger.info("No url given.");
                    return;
                }

                File appDir = AppFile.getAppDir(AnocApplication.getAppContext());
                // Without an app directory the click does nothing and the dialog stays open.
                if (appDir == null) {
                    return;
                }

                // For example, the app directory "/app" gives the target "/app/Local".
                File dest = new File(appDir.getAbsolutePath() + File.separator + "Local");
                // The arguments follow in the order URL, target path, username, password, and the
                // receiver must read them in that order.
                DialogHelper.notifyCaller(context, GitAction.Clone, gitUrl, dest.getAbsolutePath(), localUsername, localPassword);
                dismiss();
            });
        } catch (Exception exception) {
            logger.error(exception, "Could not handle dialog.");
        }

        return view;
    }
}
