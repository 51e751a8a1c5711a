package com.gallavio.sapisync.source.util;

import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the content at a URL (item URLs carry their own authorization) into a stream, from
 * the start or from a given byte on (resume, with an HTTP Range request). A listener is told the
 * total size and the bytes received so far.
 */
public class HttpDownloader {

    private static final String TAG_LOG = HttpDownloader.class.getSimpleName();

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;
    private static final int BUFFER_SIZE = 4096;

    /**
     * Told of the progress of a download: sizes count from the start of the content.
     */
    public interface DownloadListener {
        /** The total size of the content, or -1 when unknown. */
        void downloadStarted(long totalSize);

        void downloadProgress(long size);

        void downloadEnded(long size);
    }

    private DownloadListener listener;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the whole content into the stream.
     *
     * @throws IllegalArgumentException when the URL is not valid
     * @throws DownloadException with the HTTP status when the server refuses it, 1 when cancelled
     */
    public void download(String url, OutputStream out) throws IOException, DownloadException {
        HttpURLConnection c = open(url, 0);
        try {
            int status;
            try {
                status = c.getResponseCode();
            } catch (IOException e) {
                if (cancelled) {
                    throw new DownloadException("Download cancelled", 0, 1);
                }
                throw e;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("Download failed with HTTP " + status, 0, status);
            }
            transfer(c, out, 0);
        } finally {
            close(c);
        }
    }

    /**
     * Downloads the content from byte {@code offset} on, appending it to the stream.
     *
     * @throws ResumeException when the server does not serve the rest of the content (e.g. 403,
     *         or the range is refused): the download must start again or the URL be refreshed
     */
    public void resume(String url, OutputStream out, long offset)
            throws IOException, DownloadException, ResumeException {
        HttpURLConnection c = open(url, offset);
        try {
            int status;
            try {
                status = c.getResponseCode();
            } catch (IOException e) {
                if (cancelled) {
                    throw new DownloadException("Download cancelled", offset, 1);
                }
                throw e;
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new ResumeException("Cannot resume download, HTTP " + status, status);
            }
            transfer(c, out, offset);
        } finally {
            close(c);
        }
    }

    /**
     * Stops the download in progress; it ends with a DownloadException of code 1.
     */
    public void cancelCurrentDownload() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String url, long offset) throws IOException, DownloadException {
        if (cancelled) {
            throw new DownloadException("Download cancelled", offset, 1);
        }
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid url: " + url, e);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Downloading " + url + " from byte " + offset);
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        if (offset > 0) {
            c.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection = c;
        return c;
    }

    private void transfer(HttpURLConnection c, OutputStream out, long offset) throws IOException, DownloadException {
        long length = c.getContentLengthLong();
        long total = length >= 0 ? offset + length : -1;
        DownloadListener l = listener;
        if (l != null) {
            l.downloadStarted(total);
        }
        long done = offset;
        InputStream in = c.getInputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    throw new DownloadException("Cannot write downloaded data: " + e.getMessage(), done, 2);
                }
                done += read;
                if (l != null) {
                    l.downloadProgress(done);
                }
            }
        } catch (IOException e) {
            if (cancelled) {
                throw new DownloadException("Download cancelled", done, 1);
            }
            throw e;
        } finally {
            in.close();
        }
        if (cancelled) {
            throw new DownloadException("Download cancelled", done, 1);
        }
        if (total >= 0 && done < total) {
            throw new IOException("Connection closed after " + done + " of " + total + " bytes");
        }
        if (l != null) {
            l.downloadEnded(done);
        }
    }

    private void close(HttpURLConnection c) {
        connection = null;
        c.disconnect();
    }
}
