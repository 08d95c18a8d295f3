/*
 * Registers a new user on the server and, on success, logs the same user in straight away,
 * returning the login's status instead of the registration's. A connection failure in either call
 * becomes a no-connection status.
 */
package dorberix.anoclite.activity.asynctask.action;

import dorberix.anoclite.activity.RegisterActivityBase;
import dorberix.anoclite.activity.asynctask.RegisterActionBase;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.QueryUserResult;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RegisterRemoteAction extends RegisterActionBase {

	private static final ILogger logger = LogManager.getLogger();

	public RegisterRemoteAction(RegisterActivityBase context, String message, RegisterData registerData) {
		super(context, message, registerData);
	}

	@Override
	public StatusResult register() {
		try {
			IRemote remote = Remote.getInstance(this.getContext().getActivity().getApplicationContext());
			logger.info("Register");
			StatusResult statusResult = remote.register(registerData);
			if(statusResult.status == Constant.STATUS_OK) {
				// Login after register
				SystemInformation.getInstance().setLastLoginName(registerData.username);
				LoginData loginData = new LoginData();
				loginData.username = registerData.username;
				loginData.password = registerData.password;
				// From here the returned status is the login's, so a failed login hides that
				// registration itself succeeded.
				statusResult = remote.login(loginData);
			} 
			return statusResult;
		} catch (ConnectException e) {
			logger.error(e, "Could not register");
			// Any StatusResult works as the return value here; a QueryUserResult is built and only
			// its status is set.
			QueryUserResult result = new QueryUserResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}
}
