/*
 * Registers a new account with the remote backend. When registration returns status 0, the
 * username is stored in SystemInformation and the same username and password are used to log in at
 * once. The login result then replaces the registration result. A ConnectException from either
 * call is returned as a result with status 1.
 */
package dorberix.verblibrary.activity.asynctask;

import android.util.Log;

import dorberix.verblibrary.activity.RegisterActivityBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.LoginData;
import dorberix.verblibrary.backend.model.QueryUserResult;
import dorberix.verblibrary.backend.model.RegisterData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.system.SystemInformation;

public class RegisterRemoteAction extends RegisterActionBase {
	private final String TAG = "RegisterRemoteAction";
	
	public RegisterRemoteAction(RegisterActivityBase registerContext, String message, RegisterData registerData) {
		super(registerContext, message, registerData);
	}

	@Override
	public StatusResult register() {
		try {
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());

			Log.i(TAG, "Register");
			StatusResult registerResult = new StatusResult();
			// The placeholder StatusResult above is replaced by the backend's answer.
			registerResult = remote.register(registerData);

			// Only status 0 counts as success; any other registration status is returned unchanged
			// and no login is attempted.
			if (registerResult.status == 0L) {
				// Store entered name
				SystemInformation.getInstance().setLastLoginName(registerData.username);

				// If register was successful login user with registered data
				LoginData loginData = new LoginData();
				loginData.username = registerData.username;
				loginData.password = registerData.password;
				
				// Try to login
				registerResult = remote.login(loginData);
			}
			
			return registerResult;

		} catch (ConnectException e) {
			Log.i(TAG, "Could not register", e);
			// Uses the same failure shape as the login action: a QueryUserResult with status 1.
			StatusResult r = new QueryUserResult();
			r.status = 1L;
			return r;
		}

	}

}
