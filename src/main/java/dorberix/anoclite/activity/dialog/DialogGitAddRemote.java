package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;

import dorberix.anoclite.R;
import dorberix.anoclite.domain.RemoteModel;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Replaces every remote with a single "origin" set to the entered URL, then asks the caller to
 * fetch.
 */
public class DialogGitAddRemote extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_add_remote, container);
        EditText etRemoteUrl = view.findViewById(R.id.etRemoteUrl);

        // Without a repository the view is returned with no button listeners, so Add and Cancel do
        // nothing.
        final Repository repository = Injector.inject(GitService.class).getRepository();
        if (repository == null) {
            logger.error("No repository found.");
            return view;
        }

        final GitService gitService = Injector.inject(GitService.class);
        List<RemoteModel> remoteItems = gitService.getRemoteItems();

        // Each remote overwrites the field, so the last remote's URL or placeholder is what is
        // shown. A placeholder is a hint over an empty field, so Add does not take it as a URL.
        for (RemoteModel remoteModel : remoteItems) {
            if (remoteModel.getUrls().size() == 1) {
                etRemoteUrl.setText(remoteModel.getUrls().get(0));
            } else if (remoteModel.getUrls().size() > 1) {
                etRemoteUrl.setText("");
                etRemoteUrl.setHint(R.string.git_remote_multiple);
            } else {
                etRemoteUrl.setText("");
                etRemoteUrl.setHint("n/a");
            }
        }

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

            view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
                if (etRemoteUrl.length() == 0) {
                    logger.info("No remote information given.");
                    return;
                }

                // Runs on the UI thread. The URL is parsed before the existing remotes are removed,
                // so an invalid URL leaves them as they are.
                try (Git git = new Git(repository)) {
                    String remoteUrl = etRemoteUrl.getText().toString();
                    URIish uri = new URIish(remoteUrl);

                    for (RemoteModel remoteModel : remoteItems) {
                        gitService.removeRemote(remoteModel.getName());
                    }

                    RemoteAddCommand remoteAddCommand = git.remoteAdd();
                    remoteAddCommand.setName("origin");
                    remoteAddCommand.setUri(uri);
                    remoteAddCommand.call();
                } catch (Exception e) {
                    // The dialog stays open with the URL, and no fetch is asked for.
                    logger.error(e, "Could not add remote.");
                    Toast.makeText(getContext(), R.string.git_error_general, Toast.LENGTH_LONG).show();
                    return;
                }

                DialogHelper.notifyCaller(getContext(), GitAction.DoFetch);
                dismiss();
            });
        } catch (Exception exception) {
            logger.error(exception, "Could not handle dialog.");
        }

        return view;
    }
}
