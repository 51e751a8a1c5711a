package com.gallavio.util;

import com.gallavio.functional.Supplier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app log. Messages at or below the current level (ERROR lowest, TRACE highest) are written
 * through the appender given to {@link #initLog(Appender, int)}; the others are dropped, and the
 * message suppliers of the dropped ones are not even called.
 */
public class Log {

    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    private static final String[] LEVEL_NAMES = {"ERROR", "INFO", "DEBUG", "TRACE"};

    private static Appender appender;
    private static int level = INFO;
    private static boolean levelLocked = false;

    /**
     * Installs the appender and sets the level (unless the level is locked).
     */
    public static synchronized void initLog(Appender newAppender, int newLevel) {
        appender = newAppender;
        appender.initLogFile();
        setLogLevel(newLevel);
        appender.setLogLevel(level);
    }

    /**
     * Sets the level, unless it was locked with {@link #lockLogLevel(int)}.
     */
    public static synchronized void setLogLevel(int newLevel) {
        if (!levelLocked) {
            level = newLevel;
            if (appender != null) {
                appender.setLogLevel(level);
            }
        }
    }

    /**
     * Sets the level and keeps it: later calls to setLogLevel are ignored.
     */
    public static synchronized void lockLogLevel(int newLevel) {
        levelLocked = false;
        setLogLevel(newLevel);
        levelLocked = true;
    }

    public static int getLogLevel() {
        return level;
    }

    public static Appender getAppender() {
        return appender;
    }

    /**
     * @return what the appender has logged so far, or null without an appender
     */
    public static LogContent getCurrentLogContent() throws IOException {
        Appender current = appender;
        return current != null ? current.getLogContent() : null;
    }

    /**
     * @return true if messages of this level are written
     */
    public static boolean isLoggable(int msgLevel) {
        return msgLevel <= level;
    }

    public static void error(String msg) {
        write(ERROR, null, msg, null);
    }

    public static void error(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(ERROR, tag, msg, t);
    }

    public static void error(String tag, Supplier<?> msg) {
        write(ERROR, tag, msg, null);
    }

    public static void error(String tag, Supplier<?> msg, Throwable t) {
        write(ERROR, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        write(INFO, tag, msg, t);
    }

    public static void info(String tag, Supplier<?> msg) {
        write(INFO, tag, msg, null);
    }

    public static void debug(String msg) {
        write(DEBUG, null, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void debug(String tag, Supplier<?> msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void trace(String msg) {
        write(TRACE, null, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(TRACE, tag, msg, null);
    }

    public static void trace(String tag, Supplier<?> msg) {
        write(TRACE, tag, msg, null);
    }

    private static void write(int msgLevel, String tag, Supplier<?> msg, Throwable t) {
        if (isLoggable(msgLevel) && appender != null) {
            write(msgLevel, tag, String.valueOf(msg.get()), t);
        }
    }

    private static void write(int msgLevel, String tag, String msg, Throwable t) {
        Appender current = appender;
        if (!isLoggable(msgLevel) || current == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append('[').append(Thread.currentThread().getName()).append("] ");
        if (tag != null) {
            sb.append('[').append(tag).append("] ");
        }
        sb.append(msg);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            sb.append('\n').append(trace.toString());
        }
        synchronized (Log.class) {
            current.writeLogMessage(LEVEL_NAMES[msgLevel], sb.toString());
        }
    }
}
