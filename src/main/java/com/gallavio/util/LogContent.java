package com.gallavio.util;

/**
 * The log written so far: either the path of the file holding it (type 0) or the log text
 * itself (type 1).
 */
public class LogContent {

    /** The content is the path of the log file */
    public static final int FILE_CONTENT = 0;
    /** The content is the log text */
    public static final int STRING_CONTENT = 1;

    private final int contentType;
    private final String content;

    public LogContent(int contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
