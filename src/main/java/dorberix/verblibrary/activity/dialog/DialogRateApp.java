package dorberix.verblibrary.activity.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verblibrary.R;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Dialog which asks the user to rate the app now/later/never - with the
 * callbacks setting the preference value.
 *
 */
public class DialogRateApp extends DialogFragment {

    /**
     * One logger is shared by every instance of this dialog.
     */
    private static final ILogger logger = LogManager.getLogger();

    // Intent which is started after the rate later/never action.
    private Intent nextIntent = null;

    /**
     * Writes the preference value.
     *
     * @param val Value the preference shall be set to
     */
    private void setRateCount(int val) {
        // The preference can only be written while the view exists; once it is gone the choice is
        // silently lost.
        View theView = this.getView();
        if (theView == null) {
            return;
        }

        Context context = theView.getContext();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // In "prefRateMarket", -1 means rated or never ask again and 0 means ask later.
        editor.putInt("prefRateMarket", val);
        editor.apply();
    }

    /**
     * First method that is called when the dialog is started.
     *
     * @param inflater           {@link LayoutInflater}
     * @param container          {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return {@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_rate_app, container);

        Button btnRateNow = v.findViewById(R.id.btnNow);
        btnRateNow.setOnClickListener(v1 -> {
                logger.debug("Rate now");
                // The count is written before dismiss, since setRateCount needs the view, which
                // dismiss will tear down.
                setRateCount(-1);

                try {
                    dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Without arguments the pro store page is used.
                    boolean isPro = true;
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        isPro = bundle.getBoolean("isPro");
                    }

                    Uri url = isPro ? Constant.MARKET_URI_ANOC_PRO : Constant.MARKET_URI_ANOC;
                    intent.setData(url);
                    // If no app can open the store link, ActivityNotFoundException leads to a
                    // toast; the rating is still recorded as done.
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            getActivity(),
                            R.string.errorNoProgramThatDisplaysMarket,
                            Toast.LENGTH_SHORT)
                        .show();
                }
            }
        );

        Button btnLater = v.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(v12 -> {
            logger.debug("Rate later");
            // Writing 0 before dismiss matters, because the view is needed for the write.
            setRateCount(0);
            DialogRateApp.this.dismiss();

            // Open the next activity.
            if (nextIntent != null) {
                // nextIntent is a plain field and is not kept in a bundle, so after recreation it
                // is null and nothing opens.
                startActivity(nextIntent);
            }
        });

        Button btnNever = v.findViewById(R.id.btnNever);
        btnNever.setOnClickListener(v13 -> {
            logger.debug("Rate never");
            // Choosing "never" records -1, the same value as rating now.
            setRateCount(-1);
            DialogRateApp.this.dismiss();

            // Open the next activity.
            if (nextIntent != null) {
                startActivity(nextIntent);
            }
        });

        return v;
    }

    /**
     * Sets the intent which is started after the rate later/never action.
     *
     * @param nextIntent {@link Intent}
     */
    public void setNextIntent(Intent nextIntent) {
        // This must be called before the dialog is shown for the later/never buttons to open
        // anything.
        this.nextIntent = nextIntent;
    }
}
