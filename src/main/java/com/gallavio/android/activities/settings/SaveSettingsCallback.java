package com.gallavio.android.activities.settings;

import com.gallavio.util.Log;

/**
 * Told by a settings tab when it has saved its settings.
 */
public class SaveSettingsCallback {

    private static final String TAG_LOG = SaveSettingsCallback.class.getSimpleName();

    /** Whether the user asked for the save and expects to see its outcome. */
    protected final boolean showDialog;

    /** Bit mask of the tabs whose settings have been saved so far. */
    protected final int savedTabMask;

    public SaveSettingsCallback(boolean showDialog, int savedTabMask) {
        this.showDialog = showDialog;
        this.savedTabMask = savedTabMask;
    }

    /**
     * Called when a tab has saved its settings.
     *
     * @param updateUI true when settings changed, so what shows them must be updated
     */
    public void tabSettingsSaved(boolean updateUI) {
        Log.debug(TAG_LOG, "Tab settings saved, changed: " + updateUI);
    }
}
