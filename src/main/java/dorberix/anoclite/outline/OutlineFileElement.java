/*
 * Wraps one Document as an entry of the file outline built by OutlineManager.
 */
package dorberix.anoclite.outline;

import dorberix.anoclite.domain.Document;

public class OutlineFileElement {

    private final Document document;

    public OutlineFileElement(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
