/*
 * Asks for confirmation before undoing the changes to the file named by the "file-name" argument,
 * then broadcasts an update and closes. Without that argument or an application context it
 * dismisses at once.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitUndo extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    private final Filesystem filesystem;

    public DialogGitUndo() {
        filesystem = Injector.inject(Filesystem.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_undo_git, container);

        Context context = AnocApplication.getAppContext();

        String fileName = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            fileName = bundle.getString("file-name");
        }

        if (context == null || fileName == null) {
            dismiss();

            return view;
        }

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            // The undo runs synchronously on the UI thread; the broadcast and dismiss follow once
            // it returns.
            Injector.inject(GitService.class).undo(bundle.getString("file-name"));

            DialogHelper.notifyCaller(context, GitAction.Default);

            dismiss();
        });

        return view;
    }
}
