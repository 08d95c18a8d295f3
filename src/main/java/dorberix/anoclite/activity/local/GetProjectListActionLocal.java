/*
 * Builds the project list from the local root folder, where each subfolder holding at least one
 * file accepted by MFileFilter becomes a project. getProjectList scans the top-level folders and
 * hands each accepted folder to getMetaInformation. That method walks the folder tree recursively
 * and records each file as a meta document or a meta resource, keyed by its path relative to the
 * project folder. The vector is sorted by project name, and it is returned empty rather than null
 * when the root folder cannot be read.
 */
package dorberix.anoclite.activity.local;

import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.asynctask.GetProjectListActionBase;
import dorberix.verblibrary.comparator.ProjectNameComparator;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.filefilter.MFileFilter;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.filesystem.IFilesystem;
import dorberix.verblibrary.utility.Constant;

public class GetProjectListActionLocal extends GetProjectListActionBase {
	private final String TAG = "GetProjectListLocal";
	/**
	 * The project folder is walked at depth 0, so files in subfolders up to ten levels below it
	 * are recorded, and deeper levels are not listed.
	 */
	private final int MAX_DEPTH = 10;
	
	private IFilesystem filesystem;
	
	public GetProjectListActionLocal(ProjectListActivityBase context,
			String message) {
		super(context, message);
		// Use local filesystem per default
		filesystem = Filesystem.getInstance();
	}

	/**
	 * Paths are built by prefixing parentFolderName, which already ends in the separator, so a
	 * file a.m inside subfolder sub is recorded as "sub" + separator + "a.m".
	 */
	private void getMetaInformation(ProjectBase project, File file, String parentFolderName, int depth) {
		if (file != null && depth <= MAX_DEPTH) {
			File files[] = file.listFiles();
			
			if (files == null) {
				return;
			}

			for (File f : files) {
				if (f.isDirectory()) {
					// Recursively check sub-folders
					getMetaInformation(project, f, parentFolderName + f.getName() + Constant.CHARACTER_SEPARATOR, ++depth);
					// Undoes the pre-increment passed to the recursive call, so every sibling
					// folder is walked at the same depth.
					depth--;
				} else if (f.isFile()) {
					// Names are compared in lower case, so generated result files such as
					// RESULT.TXT or Result.html are skipped too.
					if (!f.getName().toLowerCase().equals("result.txt") && !f.getName().toLowerCase().equals("result.html")) {
						// Skip generated plot images
						if (!f.getName().toLowerCase().startsWith("plot_") || !f.getName().toLowerCase().endsWith(".png")) {
							// Every remaining file ending in .m, in any case, counts as a meta
							// document, and every other file as a meta resource.
							if (f.getName().toLowerCase().endsWith(".m")) {
								project.addMetaDocument(parentFolderName + f.getName());
							} else {
								project.addMetaResource(parentFolderName + f.getName());
							}
						}
					}
				}
			}				
		}		
	}
	
	@Override
	public Vector<ProjectBase> getProjectList() {
		Vector<ProjectBase> v = new Vector<ProjectBase>();
		File localRootFolder = filesystem.getLocalRootFolder();
		
		if (localRootFolder == null) {
			Log.e(TAG, "Local root folder not available. Please restart the application");
			return v;
		}
		
		// listFiles returns null when the folder cannot be read, which is treated like a missing
		// root folder.
		File[] files = localRootFolder.listFiles();
		
		if (files == null) {
			Log.e(TAG, "Could not read files from local root folder. Please restart the application");
			return v;
		}

		for (File f : files) {
			if (f.isDirectory()) {
				// A folder becomes a project only when it holds at least one file accepted by
				// MFileFilter at its top level; an unreadable folder lists null and is skipped.
				File[] mFiles = f.listFiles(new MFileFilter());
				if (mFiles != null && mFiles.length > 0) {
					// The id -1L marks a project that has no remote counterpart.
					ProjectBase project = new ProjectBase(-1L, f.getName());
					// Check if meta documents or resources exists
					getMetaInformation(project, f, "", 0);
					
					v.add(project);
				} else {
					Log.w(TAG, "There exists no file in folder '" + f.getName() + "'. Assume that it does not belong to the project");
				}
			}
		}
		
		// Now sort the vector by name
		Collections.sort(v, new ProjectNameComparator());

		// An empty vector here means either that no folder qualified or that reading failed; only
		// the log tells the two apart.
		return v;
	}

}
