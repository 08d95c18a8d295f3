/*
 * Fetches a diff from GitService while the view is being built and shows it in a TextView, with
 * each line colored by its first characters. A non-Ok status or missing diff is reported in a
 * toast instead and the dialog is dismissed. Any exception along the way is logged and the view is
 * returned as it stands.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;
import dorberix.anoclite.service.GitDiffResult;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitStatus;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DialogGitDiff extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_diff, container);

        TextView tvDiff = view.findViewById(R.id.tvDiff);

        try {
            view.findViewById(R.id.btnCancel).setOnClickListener((v) -> dismiss());

            // Runs synchronously on the thread creating the view, so the dialog appears only once
            // the diff has been computed.
            GitDiffResult result = Injector.inject(GitService.class).diff();

            // A non-Ok status or a null diff counts as failure; HeadNotFound gets its own message,
            // every other failure the general one.
            if (result.getGitStatus() != GitStatus.Ok || result.getDiff() == null) {
                Context context = getContext();
                if (context != null) {
                    boolean headNotFound = result.getGitStatus() == GitStatus.HeadNotFound;
                    Toast.makeText(context, headNotFound ? R.string.git_diff_no_head_error : R.string.git_diff_general_error, Toast.LENGTH_SHORT).show();
                    dismiss();

                    return view;
                }
            }

            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

            // String.split drops trailing empty strings, so a diff ending in a newline adds no
            // blank last line: "a\n b\n" gives ["a", " b"].
            String[] lines = result.getDiff().split("\n");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                SpannableString spannableString;

                // Context lines (leading space) stay uncolored, removals turn red and additions
                // green; "---" and "+++" file headers, hunk headers and empty lines all fall
                // through to the gray branch.
                if (line.startsWith(" ")) {
                    spannableString = new SpannableString(line);
                } else if (line.startsWith("-") && !line.startsWith("---")) {
                    spannableString = new SpannableString(line);
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), 0);
                } else if (line.startsWith("+") && !line.startsWith("+++")) {
                    spannableString = new SpannableString(line);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#00a67d")), 0, spannableString.length(), 0);
                } else {
                    spannableString = new SpannableString(line);
                    spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannableString.length(), 0);
                }

                spannableBuilder.append(spannableString);

                // Newlines go only between lines, so the built text never ends with one.
                if (i < lines.length - 1) {
                    spannableBuilder.append(Constant.CHARACTER_NEWLINE);
                }
            }

            tvDiff.setText(spannableBuilder);
        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
