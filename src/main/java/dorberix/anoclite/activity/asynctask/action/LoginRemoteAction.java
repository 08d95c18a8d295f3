package dorberix.anoclite.activity.asynctask.action;

import dorberix.anoclite.activity.LoginActivityBase;
import dorberix.anoclite.activity.asynctask.LoginActionBase;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.LoginResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Logs in remotely and records the username as the last login name only after a successful login.
 */
public class LoginRemoteAction extends LoginActionBase {

	private static final ILogger logger = LogManager.getLogger();
	
	public LoginRemoteAction(LoginActivityBase context, String message, LoginData loginData) {
		super(context, message, loginData);
	}
	
	@Override
	public LoginResult login() {
		try {
			IRemote remote = Remote.getInstance(this.getContext().getContext());
			logger.info("[login]");
			LoginResult result = remote.login(loginData);
			// Status 0 updates the stored name here (a two-factor login, status 380, records it in
			// RemoteLoginActivity once confirmed), so a failed login keeps the previous name,
			// which GenerateAndShowAction uses for plot paths.
			if(result.status == Constant.STATUS_OK) {
				SystemInformation.getInstance().setLastLoginName(loginData.username); 
			}
			return result;
		} catch (ConnectException e) {
			logger.error(e, "[login] Could not login.");
			LoginResult result = new LoginResult();
			// Status 1 marks a connection failure.
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}
}
