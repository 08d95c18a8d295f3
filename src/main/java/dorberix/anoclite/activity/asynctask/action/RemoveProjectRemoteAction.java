/*
 * Deletes one project on the server by its id and returns the server's status, or a no-connection
 * status if the call cannot reach the server. The context feeds Remote.getInstance; the handler
 * and message are only stored for the getters.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.IRemoveProjectRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RemoveProjectRemoteAction {

	private Context context = null;
	private IRemoveProjectRemoteHandler handler = null;
	private String message = null;
	private Long projectId = null; 

	private static final ILogger logger = LogManager.getLogger();

	public RemoveProjectRemoteAction(Context context, IRemoveProjectRemoteHandler handler, String message, Long projectId) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.projectId = projectId;
	}

	public Context getContext() {
		return context;
	}

	public IRemoveProjectRemoteHandler getHandler() {
		return handler;
	}

	public String getMessage() {
		return message;
	}

	public StatusResult removeProject() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Remove project");
			// The server's status comes back unchanged, whatever its value.
			return remote.octavusRemoveProject(this.projectId);
		} catch (ConnectException e) {
			logger.error(e, "Could not remove project");
			// A fresh StatusResult is built because the server gave none; only its status is set.
			StatusResult result = new StatusResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}
}
