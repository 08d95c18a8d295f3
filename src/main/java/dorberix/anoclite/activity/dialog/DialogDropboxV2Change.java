/*
 * Shows a titled notice about a Dropbox change whose only button closes the dialog; a caller can
 * also hand it an Intent through setNextIntent, which keeps it in nextIntent.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.anoclite.R;

public class DialogDropboxV2Change extends androidx.fragment.app.DialogFragment {
    private static final String TAG = "DialogDropboxV2Change";

    /**
     * Null until setNextIntent is called.
     */
    Intent nextIntent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View dialogView = inflater.inflate(R.layout.dialog_dropbox_v2_change, container);
        getDialog().setTitle(R.string.dropboxV2ChangeTitle);
        dialogView.findViewById(R.id.btnDropboxV2Ok).setOnClickListener(v -> dismiss());
        return dialogView;
    }

    public void setNextIntent(Intent nextIntent) {
        this.nextIntent = nextIntent;
    }
}
