/*
 * Confirms and then deletes the .git directory of the project named by the "project" argument,
 * under the app directory's Local folder. A toast reports success. Unlike the other git dialogs
 * here, no update broadcast is sent afterwards.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitRemoveGit extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    private final Filesystem filesystem;

    /**
     * The filesystem is resolved through Injector once, when the fragment is constructed, not on
     * each tap.
     */
    public DialogGitRemoveGit() {
        filesystem = Injector.inject(Filesystem.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_remove_git, container);

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            File appDir = AppFile.getAppDir(AnocApplication.getAppContext());
            // Any missing piece (app directory, arguments or project name) makes the tap return
            // without dismissing, so the dialog stays open.
            if (appDir == null) {
                logger.warn("App dir doesn't exist. Do nothing.");

                return;
            }

            Bundle bundle = getArguments();
            if (bundle == null) {
                return;
            }

            String projectDirName = bundle.getString("project", null);
            if (projectDirName == null) {
                return;
            }

            // For project "notes" this is <appDir>/Local/notes/.git.
            File dotGitDir = new File(appDir.getAbsolutePath() + File.separator + "Local" + File.separator + projectDirName + File.separator + ".git");

            // A failed delete shows nothing; the dialog is dismissed in both cases.
            if (filesystem.tryDeleteDirectory(dotGitDir)) {
                logger.info("Successfully deleted .git folder.");

                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.git_remove_git_success, Toast.LENGTH_SHORT).show();
                }
            }

            dismiss();
        });

        return view;
    }
}
