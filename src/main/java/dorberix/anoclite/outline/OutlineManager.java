/*
 * Builds the file outline of one project as a list of OutlineFileElement entries. The project is
 * fixed when the manager is constructed.
 */
package dorberix.anoclite.outline;

import java.util.ArrayList;
import java.util.List;

import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class OutlineManager {

    private static final ILogger logger = LogManager.getLogger();

    private ProjectBase currentProject;

    public OutlineManager(ProjectBase currentProject) {
        this.currentProject = currentProject;
    }

    /**
     * One entry per document, in the project's own order. If anything throws, including a null
     * project, the error is logged and the entries built so far are returned, possibly an empty
     * list.
     */
    public List<OutlineFileElement> createFileOutline() {
        List<OutlineFileElement> outlineElementList = new ArrayList<>();
        try {
            for (Document document : currentProject.getDocumentList()) {
                OutlineFileElement outlineFileElement = new OutlineFileElement(document);
                outlineElementList.add(outlineFileElement);
            }
        } catch (Exception e) {
            logger.warn(e, "Could not create file outline.");
        }
        return outlineElementList;
    }
}
