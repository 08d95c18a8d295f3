/*
 * Tells the user that a maximum has been reached and offers a purchase. The message comes from the
 * "message" argument when arguments exist, otherwise from a general string resource. "Buy now"
 * asks the injected BillingService to start a purchase on the host activity.
 */
package dorberix.anoclite.activity.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.anoc.billing.BillingService;
import dorberix.anoclite.R;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Dialog to show to the user that maximum is reached.
 */
public class DialogMaximumReached extends DialogFragment {

    // Fields
    private static final ILogger logger = LogManager.getLogger();

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Extract title and message
        String message = getString(R.string.errorMaximumReachedGeneral);

        // With no arguments the general message stays; once a Bundle is set, its "message" entry
        // replaces it.
        Bundle bundle = getArguments();

        if(bundle != null) {
            message = bundle.getString("message");
        }

        View view = inflater.inflate(R.layout.dialog_maximum_reached, container);

        ((TextView)view.findViewById(R.id.tvMessage)).setText(message);

        view.findViewById(R.id.btnBuyNow).setOnClickListener(v -> {
            FragmentActivity fragmentActivity = getActivity();

            // Without a host activity no purchase can start, so the dialog just closes.
            if(fragmentActivity == null) {
                dismiss();
                return;
            }

            // The purchase flow is started with the host activity before the dialog is dismissed.
            Injector.inject(BillingService.class).startPurchase(fragmentActivity);
            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }
}
