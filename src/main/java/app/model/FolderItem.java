/*
 * Holds a folder's display name and path through plain accessors, with no checks on either value.
 */
package app.model;

/**
 * A folder row of the directory chooser.
 */
public class FolderItem {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
