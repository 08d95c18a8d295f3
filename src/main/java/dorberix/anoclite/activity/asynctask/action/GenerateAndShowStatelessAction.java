/*
 * Uploads files and runs a command on the server in stateless mode, then downloads the plots it
 * reports into the local root folder. The constructor builds the upload task and sums the file
 * sizes; isUploadRequired tells the caller whether upload has anything to send, and
 * generateAndShow reads plots from the working directory the server returns. Both steps turn any
 * exception into a result with the no-connection status.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import java.io.File;

import dorberix.anoclite.activity.asynctask.IGenerateAndShowHandler;
import dorberix.anoclite.activity.asynctask.task.UploadFileTask;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.domain.UploadFileInformation;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GenerateAndShowStatelessAction {

	private Context context = null;
	private IGenerateAndShowHandler handler = null;
	private String uploadMessage = null;
	private String generateMessage = null;
	private ExecuteCommandDataV2 executeCommandData = null;
	private UploadFileTask uploadFileTask = null;
	/**
	 * Total bytes over all upload files, summed once in the constructor; zero means nothing to
	 * upload.
	 */
	private int overallFileSize = 0;

	private static final ILogger logger = LogManager.getLogger();

	public GenerateAndShowStatelessAction(Context context, IGenerateAndShowHandler handler, String uploadMessage, String generateMessage, ExecuteCommandDataV2 executeCommandData, UploadFileInformation [] uploadParameters) {
		this.context = context;
		this.handler = handler;
		this.uploadMessage = uploadMessage;
		this.generateMessage = generateMessage;
		this.executeCommandData = executeCommandData;
		uploadFileTask = new UploadFileTask(uploadParameters, context); 
		// An empty array leaves the total at 0, and a file that does not exist adds 0 because
		// File.length returns 0 for it.
		for(int i=0; i < uploadParameters.length; i++) {
			this.overallFileSize += uploadParameters[i].file.length();
		}	
	}

	public boolean isUploadRequired() {
		return this.overallFileSize > 0;
	}
	
	public ExecuteCommandResult upload() {
		try {
			logger.info("Upload files (stateless) with bytes: " + this.overallFileSize);
			// Any exception from the task is caught below and reported as no connection, so the
			// caller never sees it thrown.
			return uploadFileTask.execute();
		} catch (Exception e) {
			logger.error(e, "Could not upload (stateless)");
			ExecuteCommandResult result = new ExecuteCommandResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}
	
	public ExecuteCommandResult generateAndShow() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Generate and show (stateless)");
			File localRootFolder = Filesystem.getInstance().getLocalRootFolder();
			// Without a local folder the command is not sent; the result carries the literal
			// status 1.
			if(localRootFolder == null) {
				logger.info("Could not generate (stateless) since local folder is not set");
				ExecuteCommandResult result = new ExecuteCommandResult();
				result.status = 1;
				return result;
			}
			ExecuteCommandResult result = remote.executeCommandStateless(this.executeCommandData);
			if(result.status == Constant.STATUS_OK || result.status == Constant.STATUS_OCTAVUS_OK_COMMAND_UNALLOWED) {
				// Unlike the stateful action, the server folder is the workingDirectory from this
				// result, not the login name.
				new PlotDownloadHelper().downloadPlots(remote, localRootFolder, result.workingDirectory, result.output);
			}
			return result;
		} catch (Exception e) {
			logger.error(e, "Could not generate (stateless)");
			ExecuteCommandResult result = new ExecuteCommandResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
	}

	public Context getContext() {
		return context;
	}

	public IGenerateAndShowHandler getHandler() {
		return handler;
	}

	public String getUploadMessage() {
		return uploadMessage;
	}

	public String getGenerateMessage() {
		return generateMessage;
	}
}
