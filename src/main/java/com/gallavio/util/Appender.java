package com.gallavio.util;

import java.io.IOException;

/**
 * A destination of the log messages written by {@link Log}.
 */
public interface Appender {

    void setLogLevel(int logLevel);

    /**
     * @param level the level name: ERROR, INFO, DEBUG or TRACE
     */
    void writeLogMessage(String level, String msg);

    /**
     * Prepares the destination; called when the appender is installed.
     */
    void initLogFile();

    /**
     * @return what the appender has logged so far
     */
    LogContent getLogContent() throws IOException;
}
