package com.gallavio.platform;

/**
 * Facts about the platform the app runs on.
 */
public interface IPlatformEnvironment {

    String getPrivateDataDirectory();

    /**
     * @return the name of the app's database
     */
    String getDbName();

    /**
     * @return true if the system lets apps sync in the background
     */
    boolean isGlobalAutoSyncEnabled();

    String getManufacturer();
}
