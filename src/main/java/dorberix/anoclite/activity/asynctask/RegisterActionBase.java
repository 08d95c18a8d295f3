/*
 * Abstract register action: it keeps the calling screen, a message and the registration data, and
 * subclasses implement register() to turn that data into a StatusResult.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.activity.RegisterActivityBase;
import dorberix.anoclite.activity.handler.IRegisterHandler;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.backend.model.StatusResult;

/**
 * Holds everything a register task needs; the screen given serves both as context and as result
 * handler.
 */
public abstract class RegisterActionBase
{
	private RegisterActivityBase context = null;
	private IRegisterHandler handler = null;
	private String message = null;
	protected RegisterData registerData = null;

	public RegisterActionBase(RegisterActivityBase context, String message, RegisterData registerData)
	{
		this.context = context;
		// The same screen is stored as handler, which compiles only because RegisterActivityBase
		// is an IRegisterHandler; context and handler are therefore always one object.
		this.handler = context;
		this.message = message;
		this.registerData = registerData;
	}

	public RegisterActivityBase getContext()
	{
		return context;
	}

	public abstract StatusResult register();

	public IRegisterHandler getHandler()
	{
		return handler;
	}

	public String getMessage()
	{
		return message;
	}
}
