package dorberix.anoclite.activity.asynctask.action.local;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.GetProjectListActionBase;
import dorberix.anoclite.comparator.ProjectNameComparator;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Action to get local project list.
 *
 */
public class GetProjectListActionLocal extends GetProjectListActionBase {
     /**
      * Shared by every instance, since the logger carries no per-action state.
      */
     private final static ILogger logger = LogManager.getLogger();
    // maximal depth for recursion when reading file system structure
    private final int MAX_DEPTH = 10;
    // filesystem
    private IFilesystem filesystem = null;


    /**
     * Constructor.
     *
     * @param handler protocol
     * @param progressMessage message
     */
    public GetProjectListActionLocal(ProjectListActivityBase handler, String progressMessage) {
        super(handler, progressMessage);
        // Taken from the shared filesystem instance once, so every recursion and listing uses the
        // same root folder.
        filesystem = Filesystem.getInstance();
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
    private void getMetaInformation(ProjectBase project, File directory, String sCurrentPath, int nCurrentRecursionDeepth) {
        // Depth starts at 0 for the project folder, so folders up to ten levels below it are read
        // and deeper ones are skipped silently.
        if (directory == null || nCurrentRecursionDeepth > MAX_DEPTH) // terminate recursion
            return;

        // listFiles returns null when the path is not a readable directory, which ends this branch
        // instead of throwing.
        File[] children = directory.listFiles();
        if (children == null)
            return;

        for (File file : children) {
            if (file.isDirectory()) {
                // folder is not omitted
                if (!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName())) {
                    // Relative path grows by one folder name plus separator per level, e.g. ""
                    // then "src/" then "src/util/", if the separator is a slash.
                    getMetaInformation(project, file, sCurrentPath + file.getName() + Constant.CHARACTER_SEPARATOR, nCurrentRecursionDeepth + 1);
                }
            } else if (file.isFile()) {
                // omit result documents
                if (file.getName().toLowerCase().equals("result.txt")) {
                    // Name checks are lowercased, so "Result.TXT" is skipped as well.
                    continue;
                }
                // omit result documents
                if (file.getName().toLowerCase().equals("result.html")) {
                    continue;
                }
                // omit plot files since they are possibly created as result files
                if (file.getName().toLowerCase().startsWith("plot_")
                        && file.getName().toLowerCase().endsWith(".png")) {
                    // Both prefix and suffix must match; "plot_a.jpg" or "myplot_a.png" are still
                    // listed as resources.
                    continue;
                }
                // store m document
                if (file.getName().toLowerCase().endsWith(".m"))  {
                    // Only the lowercased ".m" suffix decides, so "Script.M" counts as a document
                    // too.
                    project.addMetaDocument(sCurrentPath + file.getName());
                }
                // store resource document
                else {
                    // Any other remaining file becomes a resource, including files with no
                    // extension.
                    project.addMetaResource(sCurrentPath + file.getName());
                }
            }
        }
    }


    /**
     * Builds one project per top-level folder of the local root; plain files in the root are
     * ignored.
     */
    @Override
    public Vector<ProjectBase> getProjectList() {
        Vector<ProjectBase> vecProject = new Vector<>();

        // A null root yields an empty list, never null, so callers can treat local failure as no
        // projects.
        File localRootFolder = filesystem.getLocalRootFolder();
        if (localRootFolder == null) {
            logger.error("Local root folder not available. Please restart the application");
            // Empty rather than null, unlike the remote variant which returns null on failure.
            return vecProject;
        }

        // iterate over directory
        File[] projectFolders = localRootFolder.listFiles();
        // Null here means the root could not be listed, handled the same as a missing root.
        if (projectFolders == null) {
            logger.error("Could not read files from local root folder. Please restart the application");
            return vecProject;
        }

        for (File projectFolder : projectFolders) {
            if (projectFolder.isDirectory()) {
                // Local projects carry id -1, since they have no backend id.
                ProjectBase project = new ProjectBase(-1, projectFolder.getName());

                // get git information
                GitService gitService = Injector.inject(GitService.class);
                // Git state is looked up per folder on every listing.
                project.setGit( gitService.exists( projectFolder) );

                // get resources and meta documents
                getMetaInformation(project, projectFolder, "", 0);

                // The project is added before its validity is set; folders without an m-file stay
                // in the list, only marked invalid.
                vecProject.add(project);

                if (filesystem.isMFileAvailable(projectFolder)) {
                    project.setValid(true);
                }
                else {
                    project.setValid(false);
                    logger.warn("There exists no file in folder '" + projectFolder.getName() + "'. Assume that it does not belong to the project");
                }
            }
        }

        // sort by name
        Collections.sort(vecProject, new ProjectNameComparator());

        // Sorted by name, so folder order from listFiles does not matter.
        return vecProject;
    }
}
