/*
 * Asks the user to rate the app and records the answer in "prefRateMarket". "Now" and "never"
 * store Constant.RATE_COUNT_NEVER, and "later" stores 0. "Now" opens the market page; "later" and
 * "never" continue to nextIntent when one was set.
 */
package dorberix.anoclite.activity.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.anoclite.R;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * App rate dialog.
 * Show options to rate from market.
 * Update SharedPreferences with data of the next time.
 */
public class DialogRateApp extends DialogFragment {

    // Fields
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Activity to start after "later" or "never"; null means nothing follows. It must be set
     * through setNextIntent before those buttons are pressed.
     */
    private Intent nextIntent = null;

    // Properties
    public void setNextIntent(Intent nextIntent) {this.nextIntent = nextIntent;}

    // Helpers
    // Utility method to set on which run to ask to rate app next time
    private void setRateCount(int count) {
        // Writes need the dialog's view for a Context; before onCreateView or after the view is
        // gone, the count is silently not saved.
        View viewTop = getView();
        if(viewTop == null)
            return;

        Context context = viewTop.getContext();
        if(context == null)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("prefRateMarket", count);
        editor.apply();
    }

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_app, container);

        view.findViewById(R.id.btnNow).setOnClickListener(v -> {
            logger.debug("Rate now");
            // Rating now also stops future prompts, and this path never starts nextIntent.
            setRateCount(Constant.RATE_COUNT_NEVER);

            dismiss();

            // ActivityNotFoundException means no installed app can open the market URI, so the
            // user gets a short toast instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Constant.MARKET_URI_ANOC);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.errorNoProgramThatDisplaysMarket, Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.btnLater).setOnClickListener(v -> {
            logger.debug("Rate later");
            // Resetting to 0 restarts the count used to decide when to ask again.
            setRateCount(0);
            dismiss();

            if(nextIntent != null)
                startActivity(nextIntent);
        });

        view.findViewById(R.id.btnNever).setOnClickListener(v -> {
            logger.debug("Rate never");
            setRateCount(Constant.RATE_COUNT_NEVER);
            dismiss();

            if(nextIntent != null)
                startActivity(nextIntent);
        });

        return view;
    }
}
