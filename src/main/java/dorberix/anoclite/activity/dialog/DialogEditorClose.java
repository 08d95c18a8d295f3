/*
 * A Yes/No confirmation: Yes dismisses the dialog and finishes the hosting activity, and No only
 * dismisses it.
 */
package dorberix.anoclite.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.anoclite.R;

public class DialogEditorClose extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_editor_close, container);

        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            dismiss();
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached; finish is then skipped.
            if (activity != null) {
                activity.finish();
            }
        });

        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return view;
    }
}
