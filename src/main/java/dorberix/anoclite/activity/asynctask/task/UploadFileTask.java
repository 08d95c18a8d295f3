/*
 * Uploads the files one at a time as multipart requests on the calling thread and relays each
 * client's progress to this object's own observers. For each file it registers itself on the
 * HttpMultipartClient, so update can re-broadcast what the client reports, and unregisters in
 * finally. The returned status is the last file's status. A failed or empty response stops the
 * loop with the no-connection status.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.content.Context;

import java.io.FileInputStream;
import java.util.Observable;
import java.util.Observer;

import dorberix.anoclite.activity.asynctask.HttpMultipartClient;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.domain.UploadFileInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Uploads files to the server and forwards upload progress to its observers
 */
public class UploadFileTask extends Observable implements Observer {
    private static final ILogger logger = LogManager.getLogger();
    private Context context;
    private UploadFileInformation[] files;

    public UploadFileTask(UploadFileInformation[] files, Context context) {
        this.files = files;
        this.context = context;
    }

    public ExecuteCommandResult execute() {
        ExecuteCommandResult result = new ExecuteCommandResult();
        // Default result, so an empty array returns no-connection without contacting the server.
        result.status = Constant.STATUS_NO_CONNECTION;

        // When isAnocPro is false, any non-empty request is refused before any network call, with
        // status 7200 and the first file's name.
        if (!Validator.isAnocPro() && files.length > 0) {
            logger.warn(String.format("User tries to upload %s files", files.length));
            result.status = 7200L;

            if (files.length > 0) {
                result.firstUploadedFileName = files[0].file.getName();
            }

            return result;
        }

        for (UploadFileInformation file : files) {
            HttpMultipartClient c = null;
            try {
                c = new HttpMultipartClient(Constant.SERVER_HOST, Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_UPLOAD_LOCAL, Constant.SERVER_PORT, null, context);
                FileInputStream fis = new FileInputStream(file.file);
                // The entry name is path and file name joined with no separator, e.g. "proj/" and
                // "a.m" give "proj/a.m".
                c.addFile(file.path + file.file.getName(), fis, fis.available());
                c.addObserver(this);

                StatusResult resultRaw = c.send();

                if (resultRaw == null) {
                    logger.error(String.format("result.status is not available"));
                    result.status = Constant.STATUS_NO_CONNECTION;
                    break;
                }

                result.status = resultRaw.status;
            } catch (Exception e) {
                logger.error(String.format("Could not upload file: %s", e.getMessage()));
                result.status = Constant.STATUS_NO_CONNECTION;
                break;
            } finally {
                if (c != null) {
                    c.deleteObserver(this);
                }
            }
        }

        return result;
    }

    @Override
    public void update(Observable arg0, Object obj) {
        // Without setChanged, notifyObservers sends nothing; the client's object is passed on
        // unchanged.
        setChanged();
        notifyObservers(obj);
    }
}
