/*
 * Saves project data on the server in one call and returns the server's status, or a no-connection
 * status when the call fails to connect. The handler and message are only stored for the getters.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.ISaveRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusSaveData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class SaveRemoteAction {

	private Context context = null;
	private ISaveRemoteHandler handler = null;
	private String message = null;
	private OctavusSaveData saveData = null;

	private static final ILogger logger = LogManager.getLogger();

	public SaveRemoteAction(Context context, ISaveRemoteHandler handler, String message, OctavusSaveData saveData) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.saveData = saveData;
	}

	public StatusResult save() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Save project");
			// The save data is sent as given and the server's status is returned unchanged.
			return remote.octavusSave(this.saveData);
		} catch (ConnectException e) {
			logger.error(e, "Could not save project");
			// Only the status field is set on this fresh result.
			StatusResult result = new StatusResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}

	public Context getContext() {
		return context;
	}

	public ISaveRemoteHandler getHandler() {
		return handler;
	}

	public String getMessage() {
		return message;
	}
}
