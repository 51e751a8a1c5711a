package com.gallavio.android;

import android.os.FileObserver;

/**
 * Watches the logs directory and tells its listener when the log file is deleted or moved away,
 * so the appender can let go of its handle and open a new file.
 */
public class LogFileObserver extends FileObserver {

    private final String logFileName;
    private LogFileRemovalListener listener;

    /**
     * Listener told about the removal of the log file.
     */
    public interface LogFileRemovalListener {
        void onLogFileRemoved();
    }

    /**
     * @param logsDirectory the directory holding the log file
     * @param logFileName the name of the log file inside that directory
     */
    public LogFileObserver(String logsDirectory, String logFileName) {
        super(logsDirectory, FileObserver.DELETE | FileObserver.MOVED_FROM);
        this.logFileName = logFileName;
    }

    public void setListener(LogFileRemovalListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        if (logFileName.equals(path) && listener != null) {
            listener.onLogFileRemoved();
        }
    }
}
