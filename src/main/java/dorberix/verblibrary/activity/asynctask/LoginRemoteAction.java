/*
 * Logs the user in through the remote backend and then queries the user record. When that query
 * reports status 0, the entered username is stored in SystemInformation and the limit there is set
 * to 0. The value returned is the login call's own result, whatever the user query reports. A
 * ConnectException from either call becomes a result with status 1.
 */
package dorberix.verblibrary.activity.asynctask;

import android.util.Log;

import dorberix.verblibrary.activity.LoginActivityBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.LoginData;
import dorberix.verblibrary.backend.model.QueryUserResult;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.system.SystemInformation;

public class LoginRemoteAction extends LoginActionBase {
	private final String TAG = "LoginActionRemote";
	
	public LoginRemoteAction(LoginActivityBase loginContext, String message, LoginData loginData) {
		super(loginContext, message, loginData);
	}

	@Override
	public StatusResult login() {
		try {
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());

			// Now login
			Log.i(TAG, "Login");
			StatusResult loginResult = new StatusResult();
			// The StatusResult created just above is replaced at once by the backend's answer.
			loginResult = remote.login(loginData);
			
			QueryUserResult user = remote.queryUser();
			// Status 0 from queryUser is the only case in which SystemInformation is updated.
			if (user.status == 0L) {
				// Store entered name
				SystemInformation.getInstance().setLastLoginName(loginData.username);

				// A null or empty payedUntil only causes the limit to be logged; nothing else
				// depends on it.
				if (user.payedUntil == null || user.payedUntil.length() == 0) {
					Log.d(TAG, "Project and document limit: " + user.limit);
				}
				
				// Set to 0 on every successful user query, whatever limit the backend reported.
				SystemInformation.getInstance().setLimit(0);
			}
			
			return loginResult;
			
		} catch (ConnectException e) {
			Log.i(TAG, "Could not login", e);
			// Status 1 marks the connection failure for the handler; the object is a
			// QueryUserResult but is typed as StatusResult.
			StatusResult r = new QueryUserResult();
			r.status = 1L;
			return r;
		}		
	}

}
