/*
 * Passes URL and extension lookups to Android's own MimeTypeMap.
 */
package com.gallavio.platform.util;

import com.gallavio.platform.MimeTypeMap;

/**
 * Mime types as Android's MimeTypeMap knows them.
 */
public class AndroidMimeTypeMap implements MimeTypeMap {

    public String getFileExtensionFromUrl(String url) {
        return android.webkit.MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public String getMimeTypeFromExtension(String extension) {
        // Lowercased first because Android's map is keyed by lowercase extensions; a null
        // extension gives null.
        return extension != null
                ? android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
                : null;
    }
}
