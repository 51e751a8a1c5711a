package com.gallavio.util;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes each log message to all of its appenders, in the order they were added.
 */
public class MultipleAppender implements Appender {

    private final Vector<Appender> appenders = new Vector<Appender>();

    public void addAppender(Appender appender) {
        appenders.addElement(appender);
    }

    public void removeAppender(Appender appender) {
        appenders.removeElement(appender);
    }

    /**
     * @return a copy of the appenders
     */
    public Vector<Appender> getAppenders() {
        return new Vector<Appender>(appenders);
    }

    public void setLogLevel(int logLevel) {
        for (Appender appender : getAppenders()) {
            appender.setLogLevel(logLevel);
        }
    }

    public void writeLogMessage(String level, String msg) {
        for (Appender appender : getAppenders()) {
            appender.writeLogMessage(level, msg);
        }
    }

    public void initLogFile() {
        for (Appender appender : getAppenders()) {
            appender.initLogFile();
        }
    }

    /**
     * @return the content of the first appender that has one, or null
     */
    public LogContent getLogContent() throws IOException {
        for (Appender appender : getAppenders()) {
            LogContent content = appender.getLogContent();
            if (content != null) {
                return content;
            }
        }
        return null;
    }
}
