package dorberix.verblibrary.outline;

import java.util.ArrayList;
import java.util.List;

import dorberix.verblibrary.domain.Document;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Creates the file outline of the current project
 */

public class OutlineManager {

    private static final ILogger logger = LogManager.getLogger();

    private ProjectBase currentProject;

    public OutlineManager(ProjectBase currentProject) {
        this.currentProject = currentProject;
    }

    /**
     * Gets a list of files that are in the project
     *
     * @return a list of files that are in the project
     */
    public List<OutlineFileElement> createFileOutline() {
        List<OutlineFileElement> elements = new ArrayList<>();

        try {
            for (Document document : currentProject.getDocumentList()) {
                elements.add(new OutlineFileElement(document));
            }
        } catch (Exception e) {
            logger.warn(e, "Could not create file outline.");
        }

        return elements;
    }


}
