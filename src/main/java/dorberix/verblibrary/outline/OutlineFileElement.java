package dorberix.verblibrary.outline;

import dorberix.verblibrary.domain.Document;

/**
 * Keeps track of the files in the outline for the current project
 */
public class OutlineFileElement {

    /**
     * Holds only the document, so the outline reflects whatever the document reports when read.
     */
    private Document document;

    public OutlineFileElement(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
