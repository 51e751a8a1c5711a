package com.gallavio.android.source.media.file;

import android.os.FileObserver;

import java.io.File;

/**
 * Watches a directory for subfolders being created or removed and tells its listener, with the
 * full path of the subfolder.
 */
public class AndroidFolderObserver extends FileObserver {

    /** Set by the system in the event of a directory. */
    private static final int IS_DIRECTORY = 0x40000000;

    private final String directory;
    private final FolderCreationListener listener;

    /**
     * Listener of the subfolder changes.
     */
    public interface FolderCreationListener {
        void onFolderCreated(String directory);

        void onFolderDeleted(String directory);
    }

    public AndroidFolderObserver(String directory, FolderCreationListener listener) {
        super(directory, FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.MOVED_FROM);
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null || listener == null) {
            return;
        }
        File folder = new File(directory, path);
        int type = event & FileObserver.ALL_EVENTS;
        if ((type == FileObserver.CREATE || type == FileObserver.MOVED_TO) && folder.isDirectory()) {
            listener.onFolderCreated(folder.getPath());
        } else if ((type == FileObserver.DELETE || type == FileObserver.MOVED_FROM) && (event & IS_DIRECTORY) != 0) {
            listener.onFolderDeleted(folder.getPath());
        }
    }
}
