/*
 * Lets the user switch file logging on or off, delete logs and view the newest log file. The
 * checkbox starts from "prefIsFileLogEnabled", default false, and is saved only on OK, which also
 * installs a new LogConfig through LogManager. "View" opens the logger's last file with an
 * ACTION_VIEW intent through a FileProvider URI.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogConfig;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Let the user enable and disable logging and see logs.
 */
public class DialogSettingsLogging extends DialogFragment {

    // Fields
    private static final ILogger logger = LogManager.getLogger();

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_logging, container);

        // Without a context no preferences can be read, so the dialog closes and returns a view
        // with no listeners attached.
        final Context context = getContext();
        if(context == null) {
            dismiss();
            return view;
        }

        final CheckBox cbLogging = view.findViewById(R.id.cbLogging);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cbLogging.setChecked(preferences.getBoolean("prefIsFileLogEnabled", false));

        try {
            // Delete button
            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete only calls logger.reset and leaves the dialog open.
                    logger.reset();
                }
            });

            // Open button
            view.findViewById(R.id.btnView).setOnClickListener(v -> {
                try {
                    File possibleLogFile = logger.getLastFile();

                    // A null or missing file means there is nothing to show, so the user gets a
                    // toast and the dialog closes.
                    if(possibleLogFile == null || !possibleLogFile.exists()) {
                        Toast.makeText(context, R.string.settings_log_no_file, Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    }

                    // The authority must match a FileProvider declared in the manifest, and the
                    // log file must lie within its configured paths; otherwise an exception goes
                    // to the catch below.
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            "dorberix.anoclite.provider",
                            possibleLogFile);

                    Intent intent = new Intent();
                    // setFlags replaces any existing flags with the read and write URI grants the
                    // viewing app needs.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, Constant.MIME_TYPE_TXT);
                    // The Activity context is used, so no new-task flag is needed to start the
                    // viewer.
                    context.startActivity(intent);

                } catch (Exception e) {
                    logger.error(e, "Could not get file path.");
                    Toast.makeText(context, R.string.errorPathNotAvailable, Toast.LENGTH_SHORT).show();
                }
            });

            // OK button
            view.findViewById(R.id.btnOk).setOnClickListener(v -> {
                boolean isFileLogEnabled = cbLogging.isChecked();
                // The choice is saved before the logger is reconfigured; closing without OK
                // discards checkbox changes.
                preferences.edit().putBoolean("prefIsFileLogEnabled", isFileLogEnabled).apply();

                // Enabling builds a file-logging config rooted at the app directory with the
                // "log_%s.txt" name pattern; disabling passes a config with only false.
                LogManager.setConfig(isFileLogEnabled
                        ? new LogConfig(true,
                        AppFile.getAppDir(AnocApplication.getAppContext()),
                        "log_%s.txt",
                        1000000,
                        3)
                        : new LogConfig(false));

                dismiss();
            });
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
