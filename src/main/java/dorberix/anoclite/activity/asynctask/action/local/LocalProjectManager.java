package dorberix.anoclite.activity.asynctask.action.local;

import java.io.File;
import java.util.Arrays;

import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Manager for local projects.
 *
 */
public class LocalProjectManager {
    // data
    private final static ILogger logger = LogManager.getLogger();

    // maximal depth for recursion when reading file system structure
    private final int MAX_DEPTH = 10;

    /**
     * Supplied by the caller, so this manager reads whichever filesystem it is given.
     */
    private final IFilesystem filesystem;

    /**
     * Constructor.
     */
    public LocalProjectManager(IFilesystem filesystem) {
        // Null is not checked here; a null filesystem fails later in fillProject.
        this.filesystem = filesystem;
    }

    /**
     * Iterates recursively over directories within mFile root folder
     * and finds documents.
     *
     * @param project project instance to fill
     * @param directory current directory
     * @param sCurrentPath path within mFiles folder structure
     * @param nCurrentRecursionDeepth current depth
     */
    private void getDocumentListRecursive(ProjectBase project, File directory, String sCurrentPath, int nCurrentRecursionDeepth) {
        // Same traversal as the project list, but builds full Document objects instead of meta
        // paths.
        if (directory == null)
            return;

        // Depth 0 is the project folder, so at most ten nested levels are read.
        if (nCurrentRecursionDeepth > MAX_DEPTH)
            return;

        File[] children = directory.listFiles();
        // Unreadable or vanished folders are skipped instead of throwing.
        if (children == null)
            return;

        for (File file : children) {
            if (file.isDirectory()) {
                // folder is not ommitted
                if (!  Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName()) ) {
                    // Ignored folder names are matched exactly and case-sensitively.
                    getDocumentListRecursive(project, file, sCurrentPath + file.getName() + Constant.CHARACTER_SEPARATOR, nCurrentRecursionDeepth + 1);
                }
            } else if (file.isFile()) {

                Document document;
                // Result files and plot_*.png images are excluded with lowercased names, matching
                // the project list filter.
                if (!file.getName().toLowerCase().equals("result.txt")
                    && !file.getName().toLowerCase().equals("result.html")
                    && ! ( file.getName().toLowerCase().startsWith("plot_")
                            && file.getName().toLowerCase().endsWith(".png") )
                )
                {
                    // Unlike the exclusion checks, this suffix test is case-sensitive, so "a.M"
                    // becomes a resource here.
                    if (file.getName().endsWith(".m")) {
                        document = new Document(-1, sCurrentPath + file.getName(), DocumentType.M);
                        // Only m documents have their text and UTF-8 validity read; resources are
                        // listed by path alone.
                        document.setText(filesystem.getText(file));
                        document.setValidUtf8( filesystem.isValidUTF8(file) );
                    } else {
                        document = new Document(-1, sCurrentPath + file.getName(), DocumentType.Resource);
                    }
                    // Documents get id -1 because local files have no backend id.
                    project.addDocument(document);
                }

            }
        }
    }


    /**
     * Fills in project a list of documents.
     *
     * @param project project to fill
     */
    public void fillProject(ProjectBase project) {
        // Returns silently without changes when the root or folder is missing, leaving the
        // existing list untouched.
        logger.info("Get document list for project '" +  project.getName() + "'");

        File localRootFolder = filesystem.getLocalRootFolder();
        if( localRootFolder == null ) {
            return;
        }

        // The folder is resolved from the project name, so a renamed folder no longer matches its
        // project.
        File projectFolder = new File( localRootFolder.getAbsolutePath() + File.separator  + project.getName() );

        // directory must exist and be a directory
        if ( !projectFolder.exists() || !projectFolder.isDirectory())   {
            return;
        }

        // Cleared only after the folder is confirmed, so a missing folder keeps the old document
        // list.
        project.clearDocumentList();

        // iterate over directory
        getDocumentListRecursive(project, projectFolder, "", 0);
    }

}
