/*
 * Gathers regular files from every non-null directory tree into one list, orders it newest first,
 * then passes each file to the inherited handleLocalFile. The overall result only says whether
 * anything was gathered.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Scans the given directories of the file system (and their subdirectories, hidden ones apart)
 * and hands every file found to the local operations handler, most recently modified first.
 */
public class MediaFileSystemScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = MediaFileSystemScanner.class.getSimpleName();

    private final Vector<String> directories;

    public MediaFileSystemScanner(SourcePlugin sourcePlugin, Vector<String> directories,
            LocalOperationsHandler localOperationsHandler, Controller controller) {
        super(sourcePlugin, localOperationsHandler, controller);
        this.directories = directories;
    }

    /**
     * Returns true when at least one file was found.
     */
    @Override
    protected boolean scanFilesInternal() {
        List<File> files = new ArrayList<File>();
        if (directories != null) {
            for (String directory : directories) {
                if (directory != null) {
                    collectFiles(new File(directory), files);
                }
            }
        }
        Log.debug(TAG_LOG, "Files found: " + files.size());
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long m1 = f1.lastModified();
                long m2 = f2.lastModified();
                // Sorts newest first. With m1=200 and m2=100 the result is -1, so f1 comes before
                // f2. Equal times give 0, and Collections.sort is stable, so those files keep
                // their collection order.
                return m1 == m2 ? 0 : (m1 > m2 ? -1 : 1);
            }
        });
        for (File file : files) {
            handleLocalFile(file);
        }
        // Returns false when directories is null or every tree was empty or unreadable.
        return !files.isEmpty();
    }

    private void collectFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, so that tree is
        // skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A hidden directory is skipped together with its whole subtree.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else if (child.isFile() && !files.contains(child)) {
                files.add(child);
            }
        }
    }
}
