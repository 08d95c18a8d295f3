/*
 * Loads the documents of one project from the remote backend. It first switches the backend to the
 * project, and only if that reports status 1000 does it fetch the project's mFiles and add each
 * one as a Document carrying its remote id, name and text. The project's list is cleared before
 * any remote call, so a failure returns null and leaves the project with no documents.
 */
package dorberix.anoclite.activity.remote;

import android.util.Log;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetDocumentListActionBase;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusGetMFilesResult;
import dorberix.verblibrary.backend.model.OctavusMFile;
import dorberix.verblibrary.domain.Document;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.exception.ConnectException;

public class GetDocumentListActionRemote extends GetDocumentListActionBase {
	private final String TAG = "GetDocumentListActionRemote";
	
	public GetDocumentListActionRemote(
			ProjectListActivityBase context, String message, ProjectBase project) {
		super(context, message, project);
	}
	
	@Override
	public ProjectBase getDocumentList() {
		Log.i(TAG, "Get document list for project '" + project.getName() + "' with id '" + project.getId() + "'");

		// Start with empty list of documents
		project.clearDocumentList();
		
		try {
			IRemote remote = Remote.getInstance(getContext());
			Log.i(TAG, "Change project to: " + project.getId());
			// The project id is passed to octavusChangeProject as a Long, and 1000 is the only
			// status treated as success; any other value skips the fetch entirely.
			if (remote.octavusChangeProject(Long.valueOf(project.getId())).status == 1000L) {
				Log.i(TAG, "Get mFiles list");
				OctavusGetMFilesResult mFiles = remote.octavusGetMFiles();
				Log.d(TAG, "Number of mFiles returned: " + mFiles.mFiles.size());

				// The remote id and name are copied into the Document as-is, and the file content
				// comes from the value field.
				for (OctavusMFile d : mFiles.mFiles) {
					Document doc = new Document(d.id, d.name);

					doc.setText(d.value);
					
					// Add document to project
					project.addDocument(doc);
				}

				return project;

			} else {
				Log.e(TAG, "Could not change project to: " + project.getId());
				return null;
			}
		} catch (ConnectException e) {
			Log.e(TAG, "Could not get project list", e);
		}

		// Reached only after a ConnectException, which the method turns into a null result.
		return null;
	}
}
