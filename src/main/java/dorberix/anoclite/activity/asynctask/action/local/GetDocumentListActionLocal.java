/*
 * Builds the document list of one project from the folder of the same name under the local root
 * folder. getDocumentList finds that folder, empties the project's list and hands the folder to
 * getDocumentListRecursive, which walks subfolders up to a fixed depth and adds one Document per
 * kept file, so the project object itself carries the result. Files ending in ".m" become M
 * documents with their text and a UTF-8 flag read at once, and other kept files become Resource
 * documents without text.
 */
package dorberix.anoclite.activity.asynctask.action.local;

import java.io.File;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.GetDocumentListActionBase;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GetDocumentListActionLocal extends GetDocumentListActionBase
{
    private static final ILogger LOGGER = LogManager.getLogger();

    /**
     * The project folder is depth 0 and a folder reached at depth 11 returns at once, so files
     * nested in up to ten subfolders below the project folder are listed.
     */
    private final int MAX_DEPTH = 10;
    private final IFilesystem filesystem;

    public GetDocumentListActionLocal(ProjectListActivityBase activity, String message, ProjectBase project)
    {
        super(activity, message, project);
        filesystem = Filesystem.getInstance();
    }

    /**
     * relativeFilename is the path prefix, relative to the project folder, for the entries of
     * localFile: it is "" at the top and grows by one folder name plus
     * Constant.CHARACTER_SEPARATOR per level, so x.m inside folder sub is stored as "sub" +
     * separator + "x.m".
     */
    private void getDocumentListRecursive(ProjectBase project, File localFile, String relativeFilename, int currentDepth)
    {
        if (localFile == null || currentDepth > MAX_DEPTH)
        {
            return;
        }

        // listFiles gives null when the path is not a readable directory, and it gives entries in
        // no set order, so documents are added in whatever order the filesystem yields.
        File[] localFileList = localFile.listFiles();
        if (localFileList == null)
        {
            return;
        }

        for (File file : localFileList)
        {
            if (file.isDirectory())
            {
                String innerRelativeFilename = relativeFilename + file.getName() + Constant.CHARACTER_SEPARATOR;
                // The increment is undone after the call so that every sibling folder is entered
                // at the same depth.
                currentDepth++;
                getDocumentListRecursive(project, file, innerRelativeFilename, currentDepth);
                currentDepth--;
            }
            else if (file.isFile())
            {
                // Ignore output files
                if (file.getName().toLowerCase().equals("result.txt") || file.getName().toLowerCase().equals("result.html"))
                {
                    // Names are lowercased before these tests, so RESULT.TXT or Plot_1.PNG are
                    // skipped as well.
                    continue;
                }
                // Ignore plot files
                if (file.getName().toLowerCase().startsWith("plot_") && file.getName().toLowerCase().endsWith(".png"))
                {
                    continue;
                }

                Document document;
                // m-file?
                if (file.getName().endsWith(".m"))
                {
                    // Unlike the filters above, this suffix test is case-sensitive, so X.M becomes
                    // a Resource. Every local document gets the id -1.
                    document = new Document(-1L, relativeFilename + file.getName(), DocumentType.M);
                    document.setText(filesystem.getText(file));
                    document.setValidUtf8(filesystem.isValidUTF8(file));
                }
                else
                {
                    document = new Document(-1L, relativeFilename + file.getName(), DocumentType.Resource);
                }

                project.addDocument(document);
            }
        }
    }

    @Override
    public ProjectBase getDocumentList()
    {
        LOGGER.info("Get document list for project '" + this.project.getName() + "'");

        File localRootFolder = filesystem.getLocalRootFolder();
        if (localRootFolder == null)
        {
            return null;
        }

        // The path is the root's absolute path, the platform separator and the project name, so
        // the name must match the folder name exactly.
        File localProjectFolder = new File(localRootFolder.getAbsolutePath() + File.separator + this.project.getName());
        // When the folder is missing, the list is left as it was and the project is still
        // returned. Null comes back only when no local root folder is available.
        if (localProjectFolder.exists() && localProjectFolder.isDirectory())
        {
        	this.project.clearDocumentList();

            getDocumentListRecursive(this.project, localProjectFolder, "", 0);
        }

        return this.project;
    }
}
