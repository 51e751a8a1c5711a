package com.gallavio.platform;

import java.util.Vector;

/**
 * Facts about the storages of the device.
 */
public interface FileSystemInfo {

    boolean isSDCardAvailable();

    /**
     * @return the path of the external storage
     */
    String getSDCardRoot();

    /**
     * @return the mount points of the device
     */
    Vector<String> getMounts();

    /**
     * @return true if both paths are on the same storage, so a file can be renamed from one to
     * the other
     */
    boolean belongToSameStorage(String path1, String path2);

    long getAvailableBlocks(String path);

    long getTotalUsableBlocks(String path);

    long getBlockSize(String path);
}
