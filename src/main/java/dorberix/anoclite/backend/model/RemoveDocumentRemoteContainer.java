/*
 * Copies only the status from a non-null StatusResult and pairs it with an mFileName.
 */
package dorberix.anoclite.backend.model;

public class RemoveDocumentRemoteContainer extends StatusResult
{
	public String mFileName = null;
	
	public RemoveDocumentRemoteContainer(StatusResult statusResult, String mFileName)
	{
		super.status = statusResult.status;
		
		this.mFileName = mFileName;
	}
}
