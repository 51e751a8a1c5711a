package com.gallavio.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

/**
 * The app log as the initializer sets it up: a file appender behind a multiple appender, the
 * level set, a forced trace level that the configuration cannot lower, and a size-bounded file.
 */
public class LogTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void messagesReachTheFileAtTheLevelSet() throws Exception {
        FileAppender file = new FileAppender(dir.getRoot().getPath() + File.separator, "synclog.txt");
        file.setLogContentType(true);
        file.setMaxFileSize(20000);
        MultipleAppender appender = new MultipleAppender();
        appender.addAppender(file);
        Log.initLog(appender, Log.INFO);

        Log.debug("Tag", "hidden detail");
        Log.debug("Tag", () -> {
            throw new AssertionError("a dropped message is not even built");
        });
        Log.info("Tag", "sync started");
        Log.error("Tag", "sync failed", new IllegalStateException("boom"));
        String content = Log.getCurrentLogContent().getContent();
        assertFalse(content.contains("hidden detail"));
        assertTrue(content, content.contains("[INFO] [" + Thread.currentThread().getName() + "] [Tag] sync started"));
        assertTrue(content.contains("[ERROR]"));
        assertTrue(content.contains("IllegalStateException: boom"));

        // Forced trace logging outlasts the configured level
        Log.lockLogLevel(Log.TRACE);
        Log.setLogLevel(Log.ERROR);
        Log.trace("Tag", "traced");
        assertTrue(Log.getCurrentLogContent().getContent().contains("[TRACE]"));

        // Past its size the file starts again, keeping the previous one
        for (int i = 0; i < 400; i++) {
            Log.info("Tag", "line " + i);
        }
        assertTrue(new File(dir.getRoot(), "synclog.txt.old").exists());
        assertTrue(new File(dir.getRoot(), "synclog.txt").length() <= 20000);
        assertTrue(Log.getCurrentLogContent().getContent().contains("line 399"));
    }
}
