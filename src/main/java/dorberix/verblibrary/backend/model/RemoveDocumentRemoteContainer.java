/*
 * Status result that takes its status from another StatusResult and adds an MFile name; only
 * status is copied.
 */
package dorberix.verblibrary.backend.model;

public class RemoveDocumentRemoteContainer extends StatusResult {
    public String mFileName = null;

    public RemoveDocumentRemoteContainer(final StatusResult statusResult, final String mFileName) {
        this.status = statusResult.status;
        this.mFileName = mFileName;
    }
}
