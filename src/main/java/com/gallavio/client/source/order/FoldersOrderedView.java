package com.gallavio.client.source.order;

import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Lists folders of the folders table for browsing: the children of a folder, or the folders
 * whose name contains a search text, in name order (ignoring case). Deleted folders are left
 * out. The table stays open for the result; close() closes it.
 */
public class FoldersOrderedView {

    private static final String SORT_ORDER = Folders.FOLDER_NAME + " COLLATE NOCASE ASC";

    private final Table foldersTable;

    public FoldersOrderedView(Table foldersTable) {
        this.foldersTable = foldersTable;
    }

    /**
     * Returns the children of the folder, or with a search text the folders whose name contains
     * it (wherever they are). A null folder lists the top folders.
     */
    public QueryResult getFolders(Folder folder, String searchConstraint) throws IOException {
        return getFolders(folder, searchConstraint, null);
    }

    /**
     * Like getFolders(Folder, String), keeping only the folders of the device when one is given.
     */
    public QueryResult getFolders(Folder folder, String searchConstraint, Device device) throws IOException {
        StringBuffer selection = new StringBuffer();
        Vector<String> args = new Vector<String>();

        selection.append("(").append(Folders.FOLDER_DELETED).append(" IS NULL OR ")
                 .append(Folders.FOLDER_DELETED).append("=?)");
        args.add("0");

        if (StringUtil.isNotNullNorEmpty(searchConstraint)) {
            selection.append(" AND (").append(Folders.FOLDER_NAME).append(" LIKE ?)");
            args.add("%" + searchConstraint + "%");
        } else {
            long parentId = folder != null ? folder.getId() : Folders.FOLDER_ID_NONE;
            selection.append(" AND (").append(Folders.FOLDER_PARENT_ID).append("=?)");
            args.add(String.valueOf(parentId));
        }

        if (device != null && device.getDeviceId() != null) {
            selection.append(" AND (").append(Folders.FOLDER_DEVICE_NAME).append("=?)");
            args.add(device.getDeviceId());
        }

        foldersTable.open();
        return foldersTable.query(null, null, selection.toString(),
                args.toArray(new String[args.size()]), null, null, null, SORT_ORDER, null, false);
    }

    public void close() throws IOException {
        foldersTable.close();
    }
}
