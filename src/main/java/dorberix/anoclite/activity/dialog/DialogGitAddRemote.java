package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
        // shown.
        for (RemoteModel remoteModel : remoteItems) {
            if (remoteModel.getUrls().size() == 1) {
                etRemoteUrl.setText(remoteModel.getUrls().get(0));
            } else if (remoteModel.getUrls().size() > 1) {
                etRemoteUrl.setText(R.string.git_remote_multiple);
            } else {
                etRemoteUrl.setText("n/a");
            }
        }

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

            view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
                // This also passes the prefilled "n/a" or multiple-remotes text, which then
                // reaches URIish.
                if (etRemoteUrl.length() == 0) {
                    logger.info("No remote information given.");
                    return;
                }

                // Runs on the UI thread. Existing remotes are removed before adding, so an invalid
                // URL leaves no remote at all.
                try (Git git = new Git(repository)) {
                    for (RemoteModel remoteModel : remoteItems) {
                        gitService.removeRemote(remoteModel.getName());
                    }

                    String remoteUrl = etRemoteUrl.getText().toString();
                    RemoteAddCommand remoteAddCommand = git.remoteAdd();
                    remoteAddCommand.setName("origin");
                    remoteAddCommand.setUri(new URIish(remoteUrl));
                    remoteAddCommand.call();
                } catch (Exception e) {
                    logger.error(e, "Could not add remote.");
                }

                // Runs even when adding failed; the error is only logged.
                DialogHelper.notifyCaller(getContext(), GitAction.DoFetch);
                dismiss();
            });
        } catch (Exception exception) {
            logger.error(exception, "Could not handle dialog.");
        }

        return view;
    }
}
