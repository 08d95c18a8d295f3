/*
 * Runs a command on the server in stateful mode, then downloads the plots it reports into the
 * remote root folder. The folder must be set first, plots are read from a server folder named
 * after the last login name, and a connection failure anywhere, the plot download included,
 * replaces the command's result with an error status.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

import dorberix.anoclite.activity.asynctask.IGenerateAndShowHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GenerateAndShowAction {

	private Context context = null;
	private IGenerateAndShowHandler handler = null;
	private String message = null;
	private ExecuteCommandDataV2 executeCommandData = null;

	private static final ILogger logger = LogManager.getLogger();

	public GenerateAndShowAction(Context context, IGenerateAndShowHandler handler, String message, ExecuteCommandDataV2 executeCommandData) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.executeCommandData = executeCommandData;
	}

	public ExecuteCommandResult generateAndShow() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Generate and show (stateful)");
			File remoteRootFolder = Filesystem.getInstance().getRemoteRootFolder();
			// Without the remote root folder set, the command is not sent at all; the caller gets
			// the literal status 1 and no output.
			if(remoteRootFolder == null) {
				logger.info("Could not generate (stateful) since remote folder is not set");
				ExecuteCommandResult result = new ExecuteCommandResult();
				result.status = 1;
				return result;
			}
			ExecuteCommandResult result = remote.executeCommand(this.executeCommandData);
			// Plots are fetched for both the plain OK status and the command-unallowed status; any
			// other status returns the result without touching local files.
			if(result.status == Constant.STATUS_OK || result.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED) {
				String lastLoginName = SystemInformation.getInstance().getLastLoginName();
				if(lastLoginName != null) {
					// The server folder is the lowercased login name, e.g. a stored name "JDoe"
					// reads plots from the folder "jdoe".
					new PlotDownloadHelper().downloadPlots(remote, remoteRootFolder, lastLoginName.toLowerCase(), result.output);
				} else {
					logger.error("[generateAndShow] No last login name found. Do not download the plots");
				}
			}
			return result;
		} catch (ConnectException e) {
			logger.error(e, "Could not generate (stateful)");
			ExecuteCommandResult result = new ExecuteCommandResult();
			// A ConnectException whose cause is a FileNotFoundException is reported as missing
			// external storage; every other one as no connection.
			result.status = e.getCause() != null && e.getCause() instanceof FileNotFoundException ? Constant.STATUS_NO_EXTERNAL_STORAGE : Constant.STATUS_NO_CONNECTION;			
			return result;
		}
	}

	public Context getContext() {
		return context;
	}

	public IGenerateAndShowHandler getHandler() {
		return handler;
	}

	public String getMessage() {
		return message;
	}
}
