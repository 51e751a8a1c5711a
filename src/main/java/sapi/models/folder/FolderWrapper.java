/*
 * Top-level reply holding the folder list under the key folders.
 */
package sapi.models.folder;

import java.util.List;

@SuppressWarnings("unused")
public class FolderWrapper {

    private List<Folder> folders;

    public List<Folder> getFolders() {
        return folders;
    }
}
