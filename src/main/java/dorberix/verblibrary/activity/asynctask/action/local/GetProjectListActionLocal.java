/*
 * Finds local projects: each subfolder of the local root folder that holds at least one file
 * matched by MFileFilter becomes a ProjectBase with id -1. getMetaInformation then fills it with
 * the relative names of its documents and resources, without reading any text. The list is sorted
 * with ProjectNameComparator. When the root folder is missing or unreadable, the error is logged
 * and an empty list is returned rather than null.
 */
package dorberix.verblibrary.activity.asynctask.action.local;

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
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GetProjectListActionLocal extends GetProjectListActionBase
{
    private static final ILogger LOGGER = LogManager.getLogger();

    /**
     * The walk starts at depth 0, so subfolders down to depth 10 are read and one at depth 11
     * returns at once.
     */
    private final int MAX_DEPTH = 10;
    private IFilesystem filesystem;

    public GetProjectListActionLocal(ProjectListActivityBase activity, String message)
    {
        super(activity, message);
        this.filesystem = Filesystem.getInstance();
    }

    // Only get meta information about the documents and resources,
    // but do not get the actual text of the documents
    private void getMetaInformation(ProjectBase project, File localFile, String relativeFilename,
        int currentDepth)
    {
        if (localFile == null || currentDepth > MAX_DEPTH)
        {
            return;
        }

        File[] localFileList = localFile.listFiles();
        if (localFileList == null)
        {
            return;
        }

        for (File file : localFileList)
        {
            if (file.isDirectory())
            {
                // The prefix grows by the folder name and Constant.CHARACTER_SEPARATOR, so a.m
                // inside folder lib is recorded as "lib" + separator + "a.m".
                String innerRelativeFilename = relativeFilename + file.getName() + Constant.CHARACTER_SEPARATOR;
                // The depth is restored after the call so that sibling folders share one depth.
                currentDepth++;
                getMetaInformation(project, file, innerRelativeFilename, currentDepth);
                currentDepth--;
            }
            else if (file.isFile())
            {
                // Ignore output files
                if (file.getName().toLowerCase().equals("result.txt") || file.getName().toLowerCase().equals("result.html"))
                {
                    // Comparisons use the lowercased name, so Result.HTML or PLOT_2.PNG are
                    // skipped too.
                    continue;
                }
                // Ignore plot files
                if (file.getName().toLowerCase().startsWith("plot_") && file.getName().toLowerCase().endsWith(".png"))
                {
                    continue;
                }

                // m-file?
                if (file.getName().toLowerCase().endsWith(".m"))
                {
                    // This test also uses the lowercased name, so Main.M counts as a document and
                    // not as a resource.
                    project.addMetaDocument(relativeFilename + file.getName());
                }
                else
                {
                    project.addMetaResource(relativeFilename + file.getName());
                }
            }
        }
    }

    @Override
    public Vector<ProjectBase> getProjectList()
    {
        Vector<ProjectBase> projectList = new Vector<ProjectBase>();

        File localRootFolder = this.filesystem.getLocalRootFolder();
        if (localRootFolder == null)
        {
            // At this state, the local root folder has to exist
            LOGGER.error("Local root folder not available. Please restart the application");
            return projectList;
        }

        File[] localList = localRootFolder.listFiles();
        if (localList == null)
        {
            LOGGER.error("Could not read files from local root folder. Please restart the application");
            return projectList;
        }
        
        for (File file : localList)
        {
            // Plain files directly in the root folder are ignored, because only folders can become
            // projects.
            if (file.isDirectory())
            {
                File[] mFileList = file.listFiles(new MFileFilter());
                // A null listing skips the folder silently. Only a readable folder with no
                // matching file logs the warning below.
                if (mFileList != null)
                {
                    if (mFileList.length > 0)
                    {
                        // MFileFilter decides only whether the folder qualifies. Once it does,
                        // getMetaInformation records every kept file in it, not only the matched
                        // ones.
                        ProjectBase project = new ProjectBase(-1L, file.getName());
                        
                        this.getMetaInformation(project, file, "", 0);
                        
                        projectList.add(project);
                    }
                    else
                    {
                        LOGGER.warn("There exists no file in folder '" + file.getName()
                            + "'. Assume that it does not belong to the project");
                    }
                }
            }
        }
        
        // Sorting by name gives a stable display order, whatever order listFiles returned.
        Collections.sort(projectList, new ProjectNameComparator());

        return projectList;
    }
}
