package com.gallavio.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Access to a file or a directory by path.
 */
public class FileAdapter {

    private final File file;

    public FileAdapter(String path) {
        this.file = new File(path);
    }

    public static String getFileSeparator() {
        return File.separator;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    /**
     * @return the path of this directory, or of the directory holding this file
     */
    public String getDirectoryPath() {
        return file.isFile() ? file.getParent() : file.getPath();
    }

    public boolean exists() throws IOException {
        return file.exists();
    }

    public boolean isDirectory() throws IOException {
        return file.isDirectory();
    }

    /**
     * @return the size of the file in bytes
     */
    public long getSize() throws IOException {
        if (!file.exists()) {
            throw new IOException("File not found: " + file);
        }
        return file.length();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Opens the file for writing from its start.
     */
    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    /**
     * @param append write after the current end of the file
     */
    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }

    /**
     * Creates this directory; its parent must exist.
     */
    public void mkdir() throws IOException {
        if (!file.mkdir() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file);
        }
    }

    /**
     * Creates this directory and the missing parents.
     */
    public void mkdirs() throws IOException {
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file);
        }
    }

    /**
     * Same as {@link #mkdirs()}.
     */
    public void makeDirectory() throws IOException {
        mkdirs();
    }

    /**
     * Creates the directory holding this file, if missing.
     */
    public void createParentDirectoryIfNotExist() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create directory " + parent);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Moves the file to a new path.
     *
     * @return true on success
     */
    public boolean rename(String newPath) throws IOException {
        return file.renameTo(new File(newPath));
    }

    /**
     * @param includeHidden also list the hidden entries
     * @return the names (Strings) of the entries of this directory
     */
    public Enumeration list(boolean includeHidden) throws IOException {
        File[] entries = file.listFiles();
        if (entries == null) {
            throw new IOException("Cannot list " + file);
        }
        Vector<String> names = new Vector<String>();
        for (File entry : entries) {
            if (includeHidden || !entry.isHidden()) {
                names.addElement(entry.getName());
            }
        }
        return names.elements();
    }

    /**
     * Releases the adapter. Streams opened from it are closed on their own.
     */
    public void close() throws IOException {
    }
}
