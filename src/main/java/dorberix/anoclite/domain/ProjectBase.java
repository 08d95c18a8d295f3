/*
 * Serializable base state for a project: an id, a name, Git and validity flags, a sharing state, a
 * list of documents and two lists of meta entry strings. addDocument keeps the document list
 * sorted with DocumentNameComparator and returns the new position. setDocuments, clearDocumentList
 * and removeDocument change the list without sorting it. The getters return the live Vectors, so
 * changes made through them change the project directly.
 */
package dorberix.anoclite.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

import dorberix.anoclite.comparator.DocumentNameComparator;

public class ProjectBase implements Serializable {

    private static final long serialVersionUID = -1720736605611127624L;

    protected long id;
    protected Vector<Document> documents;
    protected String name;
    protected boolean isGit;
    protected boolean isValid;
    protected ProjectState state;
    protected Vector<String> metaDocuments;
    protected Vector<String> metaResources;

    /**
     * After construction all three lists are empty and the state is NotShared.
     */
    public ProjectBase(long id, String name) {
        this.isGit = false;
        this.isValid = true;
        this.state = ProjectState.NotShared;
        this.id = id;
        this.name = name;
        this.documents = new Vector<Document>();
        this.metaDocuments = new Vector<String>();
        this.metaResources = new Vector<String>();
    }

    public int addDocument(Document doc) {
        documents.add(doc);
        // The whole list is sorted again on every add, so the new document's index has to be
        // looked up after the sort.
        Collections.sort(documents, new DocumentNameComparator());
        // indexOf uses equals, which Document does not override, so it finds this exact instance;
        // if the same instance was added twice, the first occurrence is returned.
        return documents.indexOf(doc);
    }

    public void addMetaDocument(String doc) {
        metaDocuments.add(doc);
    }

    public void addMetaResource(String doc) {
        metaResources.add(doc);
    }

    public void clearDocumentList() {
        // A new Vector replaces the old one rather than clearing it, so a list taken earlier from
        // getDocumentList keeps its old contents.
        documents = new Vector<Document>();
    }

    /**
     * Linear scan that returns the first document whose name equals the argument, or null when
     * nothing matches or the list is empty.
     */
    public Document getDocumentByName(String name) {
        if (documents != null && documents.size() > 0) {
            for (Document d : documents) {
                if (d.getName().equals(name)) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Compares by reference, so a different Document object is never matched; returns -1 when the
     * document is absent or the list is empty.
     */
    public int getDocumentIndex(Document doc) {
        if (documents != null && documents.size() > 0) {
            int i = 0;
            for (Document d : documents) {
                if (d == doc) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    public Vector<Document> getDocumentList() {
        return documents;
    }

    public long getId() {
        return id;
    }

    public Vector<String> getMetaDocuments() {
        return metaDocuments;
    }

    public Vector<String> getMetaResources() {
        return metaResources;
    }

    public String getName() {
        return name;
    }

    public ProjectState getProjectState() {
        return this.state;
    }

    public boolean isGit() {
        return isGit;
    }

    public boolean isValid() {
        return isValid;
    }

    public void removeDocument(Document doc) {
        // Removal keeps the remaining documents in their current sorted order.
        documents.remove(doc);
    }

    /**
     * Keeps the caller's Vector itself, unsorted; the next addDocument sorts it in place.
     */
    public void setDocuments(Vector<Document> documents) {
        this.documents = documents;
    }

    public void setGit(boolean isGit) {
        this.isGit = isGit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String toString() {
        return name;
    }
}
