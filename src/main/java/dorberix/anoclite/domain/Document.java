/*
 * Serializable record of one project document, with an id, name and type fixed at construction,
 * and text and two flags that can change. A new document starts with empty text, marked unmodified
 * and marked valid UTF-8. Setting the text leaves both flags unchanged, so callers must keep them
 * current with setModified and setValidUtf8.
 */
package dorberix.anoclite.domain;

import java.io.Serializable;

public class Document implements Serializable {

    private static final long serialVersionUID = -344279881603197292L;

    private String text;
    private boolean isModified;
    private boolean isValidUtf8;
    private final long id;
    private final String name;
    private final DocumentType documentType;

    public Document(long id, String name, DocumentType documentType) {
        this.isValidUtf8 = true;
        this.text = "";
        this.documentType = documentType;
        this.isModified = false;
        this.id = id;
        this.name = name;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public boolean isModified() {
        return isModified;
    }

    public boolean isValidUtf8() {
        return isValidUtf8;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValidUtf8(boolean isValidUtf8) {
        this.isValidUtf8 = isValidUtf8;
    }

    /**
     * The string form is the name alone, with no id or type.
     */
    public String toString(){
        return name ;
    }
}
