/*
 * Answers storage questions from three sources: Environment for the external storage, /proc/mounts
 * for the mount points, and StatFs for block figures. belongToSameStorage reads the mount list
 * once and maps each path to the longest mount point that contains it. Block methods return
 * counts, not bytes; multiply by getBlockSize to get bytes.
 */
package com.gallavio.platform.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Facts about the storages of the Android device.
 */
public class AndroidFileSystemInfo implements FileSystemInfo {

    private static final String TAG_LOG = AndroidFileSystemInfo.class.getSimpleName();

    public boolean isSDCardAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getSDCardRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * @return the mount points listed in /proc/mounts
     */
    public Vector<String> getMounts() {
        Vector<String> mounts = new Vector<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // In /proc/mounts the second space-separated field is the mount point; shorter
                    // lines are skipped, and a read error leaves the list as read so far.
                    String[] fields = line.split(" ");
                    if (fields.length > 1) {
                        mounts.addElement(fields[1]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the mount points", e);
        }
        return mounts;
    }

    /**
     * Two paths are on the same storage if the deepest mount point holding each is the same.
     */
    public boolean belongToSameStorage(String path1, String path2) {
        Vector<String> mounts = getMounts();
        // The mount list is read once and used for both paths.
        return getMountPoint(path1, mounts).equals(getMountPoint(path2, mounts));
    }

    private String getMountPoint(String path, Vector<String> mounts) {
        String canonical;
        try {
            // The canonical path resolves symbolic links, so a linked path maps to the storage it
            // really lives on; the absolute path is the fallback.
            canonical = new File(path).getCanonicalPath();
        } catch (IOException e) {
            canonical = new File(path).getAbsolutePath();
        }
        // "/" is the answer when no longer mount point contains the path.
        String best = "/";
        for (String mount : mounts) {
            // Matching adds a trailing slash so "/mnt/sdcard2" is not taken as inside
            // "/mnt/sdcard"; for /storage/emulated/0/DCIM with mounts "/" and "/storage/emulated",
            // the longer one wins.
            if ((canonical.equals(mount) || canonical.startsWith(mount.endsWith("/") ? mount : mount + "/"))
                    && mount.length() > best.length()) {
                best = mount;
            }
        }
        return best;
    }

    @SuppressWarnings("deprecation")
    public long getAvailableBlocks(String path) {
        StatFs stat = new StatFs(path);
        // The long getters exist from API 18 (JELLY_BEAN_MR2); older devices use the int ones.
        // StatFs throws IllegalArgumentException for a path it cannot stat.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
    }

    @SuppressWarnings("deprecation")
    public long getTotalUsableBlocks(String path) {
        StatFs stat = new StatFs(path);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockCountLong() : stat.getBlockCount();
    }

    @SuppressWarnings("deprecation")
    public long getBlockSize(String path) {
        StatFs stat = new StatFs(path);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();
    }
}
