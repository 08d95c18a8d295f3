/*
 * Mutable bean describing one cloud entry. The constructor sets nothing, so path, name, revision
 * and date stay null and the directory flag stays false until a setter is called.
 */
package dorberix.anoclite.service.domain;

import java.util.Date;

public class CloudItem {

    private String absolutePath;
    private String name;
    private String revision;
    private boolean isDirectory;
    private Date modifiedAt;

    public CloudItem() {
        super();
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setAbsolutePath(String _absolutePath) {
        absolutePath = _absolutePath;
    }

    public void setDirectory(boolean _isDirectory) {
        isDirectory = _isDirectory;
    }

    /**
     * Keeps the given Date object itself, so later changes to that object show through
     * getModifiedAt.
     */
    public void setModifiedAt(Date _modifiedAt) {
        modifiedAt = _modifiedAt;
    }

    public void setName(String _name) {
        name = _name;
    }

    public void setRevision(String _revision) {
        revision = _revision;
    }

}
