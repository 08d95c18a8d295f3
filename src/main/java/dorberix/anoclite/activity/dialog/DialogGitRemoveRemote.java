/*
 * Asks for confirmation before removing the git remote named by the "remote-name" argument, then
 * broadcasts an update and closes. Without that argument or an application context it dismisses at
 * once.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitRemoveRemote extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);

        Context context = AnocApplication.getAppContext();

        String remoteName = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            remoteName = bundle.getString("remote-name");
        }

        if (context == null || remoteName == null) {
            dismiss();

            return view;
        }

        TextView tvDesc = view.findViewById(R.id.tvDesc);
        // The remote name is filled into the description string's placeholder.
        tvDesc.setText(getString(R.string.git_remove_remote_desc, remoteName));

        view.findViewById(R.id.btnNo).setOnClickListener((v) -> dismiss());

        view.findViewById(R.id.btnYes).setOnClickListener((v) -> {
            // Removal runs synchronously on the UI thread; the broadcast and dismiss follow once
            // it returns.
            Injector.inject(GitService.class).removeRemote(bundle.getString("remote-name"));

            DialogHelper.notifyCaller(context, GitAction.Default);

            dismiss();
        });

        return view;
    }
}
