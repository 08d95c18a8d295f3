/*
 * Sends one rename request for a project to the server and returns its status, turning a
 * connection failure into a no-connection status. The rename data is passed through as given; the
 * handler and message are only stored for the getters.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.IRenameProjectRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusRenameProjectData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RenameProjectRemoteAction {

	private Context context = null;
	private IRenameProjectRemoteHandler handler = null;
	private String message = null;
	private OctavusRenameProjectData octavusRenameProjectData = null;

	private static final ILogger logger = LogManager.getLogger();

	public RenameProjectRemoteAction(Context context, IRenameProjectRemoteHandler handler, String message, OctavusRenameProjectData octavusRenameProjectData) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.octavusRenameProjectData = octavusRenameProjectData;
	}

	public Context getContext() {
		return context;
	}

	public IRenameProjectRemoteHandler getHandler() {
		return handler;
	}

	public String getMessage() {
		return message;
	}

	public StatusResult renameProject() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Rename project");
			// Whatever status the server replies with is returned to the caller unchanged.
			return remote.octavusRenameProject(this.octavusRenameProjectData);
		} catch (ConnectException e) {
			logger.error(e, "Could not rename project");
			// No server reply exists on this path, so a fresh result carries only the
			// no-connection status.
			StatusResult result = new StatusResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}
}
