/*
 * Saves project data to the backend through the Remote instance for the stored context, and turns
 * a connection failure into a status result. The constructor only stores its four values. The
 * context, handler and message are exposed by getters, and save() uses the context and the save
 * data.
 */
package dorberix.verblibrary.activity.asynctask.action;

import android.content.Context;

import dorberix.verblibrary.activity.asynctask.ISaveRemoteHandler;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusSaveData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class SaveRemoteAction
{
    private static final ILogger LOGGER = LogManager.getLogger();
    
    private Context context;
    private ISaveRemoteHandler handler;
    private String message;
    private OctavusSaveData saveData;

    public SaveRemoteAction(Context context, ISaveRemoteHandler handler, String message, OctavusSaveData saveData)
    {
        this.context = context;
        this.handler = handler;
        this.message = message;
        this.saveData = saveData;
    }

    public Context getContext()
    {
        return context;
    }

    public ISaveRemoteHandler getHandler()
    {
        return handler;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * On ConnectException a new StatusResult with status 1 is returned instead of throwing, so the
     * caller always gets a result object and must check its status.
     */
    public StatusResult save()
    {
        try
        {
            IRemote remote = Remote.getInstance(context);
            LOGGER.info("Save project");
            return remote.octavusSave(saveData);            
        }
        catch (ConnectException ex)
        {
            LOGGER.error(ex, "Could not save project");
            StatusResult statusResult = new StatusResult();
            statusResult.status = 1L;
            return statusResult;
        }
    }
}
