/*
 * Sends one create-project request to the server and returns its result, turning a connection
 * failure into a result with the no-connection status. The context is used to get the Remote
 * instance; the handler and message are only stored and handed back through the getters.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.ICreateProjectRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.backend.model.OctavusCreateProjectResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class CreateProjectRemoteAction {

	private Context context = null;
	private ICreateProjectRemoteHandler handler = null;
	private String message = null;
	private OctavusCreateProjectData octavusCreateProjectData = null;

	private static final ILogger logger = LogManager.getLogger();

	public CreateProjectRemoteAction(Context context, ICreateProjectRemoteHandler handler, String message, OctavusCreateProjectData octavusCreateProjectData) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.octavusCreateProjectData = octavusCreateProjectData;
	}

	public OctavusCreateProjectResult createProject() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Create project");
			// The server's result is returned unchanged, whatever its status.
			return remote.octavusCreateProject(this.octavusCreateProjectData);
		} catch (ConnectException e) {
			logger.error(e, "Could not create project");
			// Only status is set on this result, so the caller tells this case apart from a server
			// reply by that status alone.
			OctavusCreateProjectResult result = new OctavusCreateProjectResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}

	public Context getContext() {
		return context;
	}

	public ICreateProjectRemoteHandler getHandler() {
		return handler;
	}

	public String getMessage() {
		return message;
	}
}
