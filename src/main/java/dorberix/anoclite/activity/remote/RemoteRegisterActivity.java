/*
 * Registration page for remote accounts. register packs the form fields and the device language
 * into RegisterData and runs them as a RegisterTask. handleRegister turns the returned status into
 * either opening the remote project list or a toast.
 */
package dorberix.anoclite.activity.remote;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.RegisterActivityBase;
import dorberix.anoclite.activity.asynctask.action.RegisterRemoteAction;
import dorberix.anoclite.activity.asynctask.task.RegisterTask;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Language;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

@SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.ProperLogger"})
public class RemoteRegisterActivity extends RegisterActivityBase {

	private static final ILogger logger = LogManager.getLogger();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// This class runs as a fragment, so getActivity() supplies the context for both the intent and
	// the toast.
	@Override
	public void handleRegister(final StatusResult result) {
		logger.debug("Register: " + result.status);

		// Only STATUS_OK counts as success, and the new account goes straight to the remote
		// project list.
		if (result.status == Constant.STATUS_OK) {
			Intent intent = new Intent(getActivity(), RemoteProjectListActivity.class);
			startActivity(intent);
		} else {
			// Defaults to the generic message; each known status below replaces it, and an unknown
			// status keeps the default.
			int message = R.string.couldNotRegister;

			if (result.status == Constant.STATUS_NO_CONNECTION) {
				message = R.string.errorNoInternetConnection;
			} else if (result.status == Constant.STATUS_REGISTER_PASSWORDS_DONT_MATCH) {
				message = R.string.passwordsDoNotMatch;
			} else if (result.status == Constant.STATUS_REGISTER_USERNAME_EXISTS) {
				message = R.string.usernameAlreadyExists;
			} else if (result.status == Constant.STATUS_REGISTER_MISSING_FIELD) {
				message = R.string.pleaseFillAllRequiredFields;
			} else if (result.status == Constant.STATUS_REGISTER_DOESNT_ACCEPT_TERMS) {
				message = R.string.pleaseAcceptTermsAndConditions;
			} else if (result.status == Constant.STATUS_REGISTER_INVALID_CREDENTIALS) {
				message = R.string.usernameAndPasswordMustBe4CharLong;
			} else if (result.status == Constant.STATUS_REGISTER_TOO_SHORT_INTERVAL) {
				message = R.string.pleaseWait60Seconds;
			}

			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void register(final String username, final String password, final String passwordAgain, final String email, final boolean acceptTerms) {
		final RegisterData data = new RegisterData();
		data.username = username;
		data.password = password;
		data.passwordAgain = passwordAgain;
		data.email = email;
		// Concatenating with an empty string turns the boolean into the text "true" or "false".
		data.acceptTerms = acceptTerms + "";
		// The language is read through the host activity's application context.
		data.lang = Language.getLanguage(getActivity().getApplicationContext());

		final RegisterRemoteAction action = new RegisterRemoteAction(this, this.getResources().getString(R.string.dialogRegistering), data);

		final RegisterTask registerTask = new RegisterTask(action);
		// The task runs with an empty argument array, because the form data travels inside the
		// action instead.
		registerTask.execute(new Void[0]);
	}
}
