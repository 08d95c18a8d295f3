package dorberix.anoclite.activity.async.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Observable;
import java.util.Observer;

import dorberix.verblibrary.activity.asynctask.HttpMultipartClient;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.domain.UploadFileInformation;
import dorberix.verblibrary.utility.Constant;

/**
 * Task for uploading files to server
 * 
 *
 */
public class UploadFileTask extends Observable implements Observer
{
	private final String					TAG				= "UploadFileTask";
	private UploadFileInformation[]			files			= null;
	private Context 				context 		= null;

	/**
	 * Constructor
	 * @param files	A list of files with metadata information
	 * @param context The context used for preferences and the upload client
	 */
	public UploadFileTask(UploadFileInformation[] files, Context context)
	{
		this.files = files;
		this.context = context;
	}

	/**
	 * Executes the task
	 * @return	The status result
	 */
	public ExecuteCommandResult execute()
	{
		ExecuteCommandResult resultExecute = new ExecuteCommandResult();
		// Status 1 is the failure value. With an empty file array the loop never runs, so 1 is
		// returned.
		resultExecute.status = 1L;

		// Only upgraded users may upload files.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);	
		boolean isUpgraded = preferences.getBoolean("prefIsUpgraded", false);
		
		// Not-upgraded users are refused with status 7200 only when there is at least one file. An
		// empty array skips this check.
		if (!isUpgraded && files.length > 0)
		{
			Log.w(TAG, String.format("User tries to upload %s files", files.length));
			resultExecute.status = 7200L;
			
			// Make sure it always report back which file was first uploaded.
			if (files.length > 0)
			{
				resultExecute.firstUploadedFileName = files[0].file.getName();
			}
			return resultExecute;
		}
		
		// Files are uploaded one at a time, each with its own client. The returned status is that
		// of the last file sent, so an earlier failing server status is overwritten by a later
		// success.
		for (UploadFileInformation fileInfo : files)
		{
			FileInputStream fileIs = null;
			HttpMultipartClient client = null;
			try
			{
				client = new HttpMultipartClient(Constant.SERVER_HOST, Constant.SERVER_ACTION	+ Constant.SERVER_CMD_OCTAVUS_UPLOAD_LOCAL, Constant.SERVER_PORT, null, this.context);
				fileIs = new FileInputStream(fileInfo.file);
				// The upload name is the path prefix joined directly with the file name, so the
				// path must already end with its separator. The length comes from available() on
				// the fresh stream.
				client.addFile(fileInfo.path + fileInfo.file.getName(), fileIs, fileIs.available());
				// Progress from the client is passed on to this object's observers through
				// update().
				client.addObserver(this);
				StatusResult result = client.send();
				// A null result, or any exception, stops the remaining uploads and reports status
				// 1.
				if (result == null)
				{
					Log.e(TAG, String.format("result.status is not available"));
					resultExecute.status = 1L;
					break;
				}

				resultExecute.status = result.status;
			}
			catch (Exception err)
			{
				Log.e(TAG, String.format("Could not upload file: %s", err.getMessage()));
				resultExecute.status = 1L;
				break;
			}
			finally
			{
				// Stop forwarding progress of this client
				if (client != null)
				{
					// The observer is removed even on failure, so a finished client never keeps
					// sending progress.
					client.deleteObserver(this);
				}
			}
		}
		return resultExecute;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// setChanged is required, otherwise notifyObservers sends nothing.
		setChanged();
		this.notifyObservers(data);
	}
}
