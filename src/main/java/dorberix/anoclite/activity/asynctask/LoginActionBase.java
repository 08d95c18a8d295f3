/*
 * Abstract login action: it keeps the calling screen, a message and the login data, and subclasses
 * implement login() to turn that data into a LoginResult.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.activity.LoginActivityBase;
import dorberix.anoclite.activity.handler.ILoginHandler;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.LoginResult;

/**
 * Holds everything a login task needs; the screen given serves both as context and as result
 * handler.
 */
public abstract class LoginActionBase
{
	private LoginActivityBase context = null;
	private ILoginHandler handler = null;
	private String message = null;
	protected LoginData loginData = null;

	public LoginActionBase(LoginActivityBase context, String message, LoginData loginData)
	{
		this.context = context;
		// The same screen is stored as handler, which compiles only because LoginActivityBase is
		// an ILoginHandler; context and handler are therefore always one object.
		this.handler = context;
		this.message = message;
		this.loginData = loginData;
	}

	public LoginActivityBase getContext()
	{
		return context;
	}

	public abstract LoginResult login();

	public ILoginHandler getHandler()
	{
		return handler;
	}

	public String getMessage()
	{
		return message;
	}
}
