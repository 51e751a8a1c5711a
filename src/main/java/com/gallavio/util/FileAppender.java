package com.gallavio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the log messages to a file. When the file grows over the maximum size it is moved to
 * a ".old" file beside it and a new one is started.
 */
public class FileAppender implements Appender {

    private final File file;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;
    private long maxFileSize = -1;
    private boolean contentAsString = false;

    /**
     * @param directory the directory of the file, ending with a separator
     */
    public FileAppender(String directory, String fileName) {
        this.file = new File(directory, fileName);
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * @param asString give the log text itself as content instead of the file path (for a file
     *                 other apps cannot read)
     */
    public void setLogContentType(boolean asString) {
        this.contentAsString = asString;
    }

    public void setLogLevel(int logLevel) {
    }

    public synchronized void initLogFile() {
        closeLogFile();
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        } catch (IOException e) {
            System.err.println("Cannot open log file " + file + ": " + e);
        }
    }

    public synchronized void writeLogMessage(String level, String msg) {
        if (writer == null || !file.exists()) {
            initLogFile();
        }
        if (writer == null) {
            return;
        }
        try {
            writer.write(dateFormat.format(new Date()) + " [" + level + "] " + msg + "\n");
            writer.flush();
            if (maxFileSize > 0 && file.length() > maxFileSize) {
                closeLogFile();
                File old = new File(file.getPath() + ".old");
                old.delete();
                file.renameTo(old);
                initLogFile();
            }
        } catch (IOException e) {
            System.err.println("Cannot write log file " + file + ": " + e);
        }
    }

    /**
     * Closes the file; the next message opens it again.
     */
    public synchronized void closeLogFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // already closed
            }
            writer = null;
        }
    }

    public synchronized LogContent getLogContent() throws IOException {
        if (!contentAsString) {
            return new LogContent(LogContent.FILE_CONTENT, file.getAbsolutePath());
        }
        StringBuffer sb = new StringBuffer();
        if (file.exists()) {
            FileReader reader = new FileReader(file);
            try {
                char[] buf = new char[4096];
                int n;
                while ((n = reader.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
            } finally {
                reader.close();
            }
        }
        return new LogContent(LogContent.STRING_CONTENT, sb.toString());
    }
}
