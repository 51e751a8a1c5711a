/*
 * Sets up the file browser for choosing where to save. The starting folder comes from the media
 * source plugin's config. On KitKat and later, a secondary external card root is hidden. Every
 * file is reported as not selectable. The default folder is applied only when setSourcePluginId is
 * called; until then the inherited default stays in place.
 */
package com.gallavio.android.controller;

import android.os.Build;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Android specific controller for the file browser view
 */
public class AndroidSaveToFileBrowserViewController extends AndroidFileBrowserViewController {

    private final static String TAG_LOG = AndroidSaveToFileBrowserViewController.class.getSimpleName();

    public AndroidSaveToFileBrowserViewController(AndroidFileBrowserView view, Controller controller) {
        super(view, controller);
    }

    public void setSourcePluginId(int sourcePluginId) {

        // The plugin looked up by id is cast to MediaSourcePlugin, and its config to
        // MediaSourcePluginConfig, so a plugin of any other type throws ClassCastException here.
        MediaSourcePlugin mediaSourcePlugin =
                (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(sourcePluginId);

        MediaSourcePluginConfig mediaSourcePluginConfig =
                (MediaSourcePluginConfig)mediaSourcePlugin.getConfig();

        String lastSaveToDefaultLocation =  mediaSourcePluginConfig.getLastSaveToLocation();

        // The last location the user saved to takes priority, and the plugin's default store
        // directory is used only when none was recorded.
        if (lastSaveToDefaultLocation != null) {
            setDefaultSavetoLocation(lastSaveToDefaultLocation);
        } else {
            // Initialize default values
            setDefaultSavetoLocation(mediaSourcePlugin.getDefaultStoreToDirectory());
        }

    }


    /**
     * A path that does not exist or is not a directory is ignored without any message, so the
     * browser keeps whatever default folder it already had.
     */
    private void setDefaultSavetoLocation(String defaultFolderName) {
        File defaultFolder = new File(defaultFolderName);
        if(defaultFolder.exists() && defaultFolder.isDirectory()){
            setDefaultFolder(defaultFolder);
        }
    }

    @Override
    protected void fillSDCardRoots(List<File> roots) {
        super.fillSDCardRoots(roots);

        // Runs only on API level 19 (KitKat) and above, after the parent has filled the list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            removeSecondaryExternalSdCard(roots);
        }
    }

    private void removeSecondaryExternalSdCard(List<File> roots) {
        File secondaryExternalStorage = null;
        // Every root is checked, so if several canonical paths contain "/extSdCard" the last one
        // wins and only that one is removed. An IOException on one root is logged and the scan
        // moves on.
        for (File currentRoot : roots) {
            try {
                if(currentRoot.getCanonicalPath().contains("/extSdCard")){
                    secondaryExternalStorage = currentRoot;
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to check for secondary external storage on Android KITKAT");
            }
        }

        if(secondaryExternalStorage != null){
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found secondary external sd card on Android KITKAT. Excluding it from save options");
            }
            roots.remove(secondaryExternalStorage);
        }
    }

    @Override
    protected boolean isFileSelectable(File file) {
        // Returning false for every file means a save target can never be a file.
        return false;
    }
}
