package com.gallavio.platform;

/**
 * Mime types of file extensions.
 */
public interface MimeTypeMap {

    /**
     * @return the extension of the file named by the URL, or "" if there is none
     */
    String getFileExtensionFromUrl(String url);

    /**
     * @return the mime type, or null if unknown
     */
    String getMimeTypeFromExtension(String extension);
}
