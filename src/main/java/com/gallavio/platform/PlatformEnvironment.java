/*
 * Builds one environment per process on first use and forwards three common queries to it, so
 * callers need not hold an instance.
 */
package com.gallavio.platform;

/**
 * Gives the platform environment ({@link PlatformEnvironmentImpl}) and shortcuts to it.
 */
public class PlatformEnvironment {

    private static IPlatformEnvironment instance;

    /**
     * Synchronized so that concurrent first calls build only one PlatformEnvironmentImpl; every
     * later call returns the cached one.
     */
    public static synchronized IPlatformEnvironment getInstance() {
        if (instance == null) {
            instance = new PlatformEnvironmentImpl();
        }
        return instance;
    }

    public static String getPrivateDataDirectory() {
        return getInstance().getPrivateDataDirectory();
    }

    public static boolean isGlobalAutoSyncEnabled() {
        return getInstance().isGlobalAutoSyncEnabled();
    }

    public static String getManufacturer() {
        return getInstance().getManufacturer();
    }
}
