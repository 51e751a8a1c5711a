/*
 * An Appender that sends messages to the Android system log. It prefixes each message with the
 * current date and maps the level string to an Android log priority. Long messages are split into
 * chunks of at most 4096 characters. getLogContent reads the log back by running "logcat -d".
 * setLogLevel and initLogFile have no effect.
 */
package com.gallavio.android;

import android.util.Log;

import com.gallavio.util.Appender;
import com.gallavio.util.LogContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class AndroidLogAppender implements Appender {
    /**
     * Used as the Android log tag for every chunk written.
     */
    private String tag;

    public AndroidLogAppender(String tag) {
        this.tag = tag;
    }

    public void setLogLevel(int logLevel){
    }

    public void writeLogMessage(String level, String msg) {
        Date now = new Date();
        StringBuffer logMsg = new StringBuffer(now.toString());
        logMsg.append(" ");
        logMsg.append(msg);

        String message = logMsg.toString();
        String logLine;
        int logSize = 4096;
        int count = 0;

        // Split the message in portions the Android log can hold
        for (int i=0; i<message.length(); i=i+count) {
            // For a 10000-character message, the chunks start at 0 (4096), 4096 (4096) and 8192
            // (1808), since 8192+4096 passes the end.
            if (i + logSize < message.length()) {
                count = logSize;
            } else {
                count = message.length() - i;
            }
            logLine = message.substring(i, i+count);
            // Levels are matched exactly and case-sensitively. Any other string goes to verbose,
            // and a null level throws.
            if (level.equals("ERROR")) {
                Log.e(tag, logLine);
            } else if (level.equals("INFO")) {
                Log.i(tag, logLine);
            } else if (level.equals("DEBUG")) {
                Log.d(tag, logLine);
            } else {
                Log.v(tag, logLine);
            }
        }
    }

    public void initLogFile() {
    }

    public LogContent getLogContent() throws IOException {
        StringBuffer log = new StringBuffer();
        //dump the current logcat content
        String commandLine = "logcat -d";
        // The -d flag makes logcat dump the current buffer and exit, so the read loop below
        // reaches end of stream.
        Process process = Runtime.getRuntime().exec(commandLine);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                process.getInputStream()));

        try {
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                // readLine strips line endings, so they are added back here.
                log.append(System.getProperty("line.separator"));
            }
        } finally {
            // The process is destroyed and the reader closed even if reading throws.
            process.destroy();
            bufferedReader.close();
        }

        return new LogContent(1, log.toString());
    }

}
