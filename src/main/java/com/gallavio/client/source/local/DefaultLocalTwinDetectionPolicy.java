package com.gallavio.client.source.local;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A twin is a row with the same name and size as the file that is not bound to another existing
 * local file: either it has no local path (it came from the server, or its file was removed) or
 * its local file no longer exists (the file was moved).
 */
public class DefaultLocalTwinDetectionPolicy implements LocalTwinDetectionPolicy {

    private static final String TAG_LOG = DefaultLocalTwinDetectionPolicy.class.getSimpleName();

    @Override
    public Tuple findTwinForFile(File file, Table table) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("name"), true, 0, file.getName());
            filter.setValueFilter(table.getColIndexOrThrow("size"), true, 0, Long.valueOf(file.length()));
            qr = table.query(filter);
            int pathIdx = table.getColIndexOrThrow("item_path");
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                String path = item.getStringFieldOrNullIfUndefined(pathIdx);
                if (isFree(path, file)) {
                    return item;
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to look for a twin of " + file.getPath(), ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {}
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Returns true when a row with the given local path can stand for the file.
     */
    private boolean isFree(String path, File file) {
        if (path == null || path.length() == 0 || path.startsWith("http")) {
            return true;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        } else if (path.startsWith("provider://")) {
            return false;
        }
        File other = new File(path);
        return other.getPath().equals(file.getPath()) || !other.exists();
    }
}
