package dorberix.anoclite.activity.local;

import android.util.Log;

import java.io.File;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetDocumentListActionBase;
import dorberix.verblibrary.domain.Document;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.filefilter.MFileFilter;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.filesystem.IFilesystem;

/**
 * Loads the documents of one project from a folder named after the project directly under the
 * local root folder.
 */
public class GetDocumentListActionLocal extends GetDocumentListActionBase {

	private final String TAG = "GetDocumentListActionLo";
	
	private IFilesystem filesystem;
	
	public GetDocumentListActionLocal(ProjectListActivityBase context, String message, ProjectBase project) {
		super(context, message, project);

		// Use local filesystem per default
		filesystem = Filesystem.getInstance();
	}

	@Override
	public ProjectBase getDocumentList() {

		Log.i(TAG, "Get document list for project '" + project.getName() + "'");

		File localRootFolder = filesystem.getLocalRootFolder();

		if (localRootFolder != null) {
			// Get folder with project name and list all files which should have extension *.m
			File projectFolder = new File(localRootFolder.getAbsolutePath() + File.separator + project.getName());
			if (projectFolder.exists() && projectFolder.isDirectory()) {
				
				// Delete document list of project
				project.clearDocumentList();
				
				// Only files accepted by MFileFilter are read, and sub-folders are not searched.
				for (File f : projectFolder.listFiles(new MFileFilter())) {
					// Local documents have no remote id
					Document d = new Document(-1L, f.getName());
					d.setText(filesystem.getText(f));

					// Check if string is valid UTF-8
					d.setValidUtf8(filesystem.isValidUTF8(f));

					// Add document to project
					project.addDocument(d);
				}
			}

			return project;
		}

		return null;
	}
	
}
