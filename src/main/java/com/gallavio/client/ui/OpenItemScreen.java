package com.gallavio.client.ui;

import com.gallavio.client.controller.InfoBarController;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface OpenItemScreen extends InfoBarController.InfoBarControllerListener
                                      , Screen
                                      , Widget
                                      , FaceDetectionView {

    /**
     * show download icon. (true-show icon, false hide icon)
     * @param isVisible
     */
    public void setDownloadIconVisibile(boolean isVisible);

    /**
     * Sets the screen media item details
     * @param title of the item or filename shown when the thumbnail is not ready
     * @param size of the item in bytes
     * @param tags of the item
     * @param labels of the item
     * @param author author of the item
     * @param details extra details of the item
     * @param isShared shows if the item is shared by others
     */
    public void setDetails(String title, Long size, Vector tags,
                           Vector labels, String author, String[] details, boolean isShared);

    /**
     * Prevents the user to use play control.
     * This function is used for example when a stream is not possible.
     * This function disables also the download icon.
     * @param message proper message to display when user click play
     */
    public void hidePlayControl(String message);

    /**
     * Shows the play control and sets the play callback.
     * Use this function to enable anything related to
     * playing control.
     * @param onPlay
     * @param icon
     */
    public void showPlayControl(OnPlayListener onPlay, int icon);

    /**
     * Sets the current item color
     */
    public void setColorAsImage(int argbColor);

    /**
     * These are operation codes held as plain ints, not an enum, so the compiler does not restrict
     * which values are passed. The values 1 to 7 must stay distinct.
     */
    public static final int PLAY            = 1,
                            OPEN            = 2,
                            DOWNLOAD        = 3,
                            PAUSE           = 4,
                            PREPARE         = 5,
                            RESUME          = 6,
                            STOP            = 7;

    /**
     * The callback handed to showPlayControl. It runs when the user presses play.
     */
    public interface OnPlayListener {
        public void onPlay();
    }

    /**
     * Hide the Open item screen if it is shown
     */
    public void close();

    /**
     * Restores the action bar of the screen
     */
    void showActionBar();

    /**
     * Hides the action bar of the screen
     */
    void hideActionBar();

    /**
     * This method disables zooming functionality for the last bitmap set with setImage
     * @param zoomable
     */
    void setImageZoomable(boolean zoomable);

    /**
     * Handles the onFileDeleted event
     */
    void onFileDeleted();

    /**
     * These are the states passed to setOpenItemState, with DEFAULT_STATE as the neutral case. The
     * two NOT_ENOUGH_SPACE values are separate so the screen can tell whether subscriptions are
     * enabled.
     */
    public enum OpenItemState {
        UPLOADING,
        SAVING,
        NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        REMOTE_ITEM,
        DEFAULT_STATE;
    }

    /**
     * Allows setting the open item state
     * @param openItemState the new state
     */
    @Override
    public void setOpenItemState(OpenItemState openItemState);

    /**
     * casts item to external device(chromecast)
     * @param cr
     * @param item
     */
    void castItem(RefreshablePlugin cr, Tuple item);

    /**
     * Set openitem progress bar visible/invisible
     * @param visibility the progress bar visibility
     */
    @Override
    public void setOpenItemProgressBarVisible(boolean visibility);

    /**
     * Passes to ui the current progress for the current item
     * @param openItemProgress .
     */
    @Override
    public void setOpenItemProgress(Progress openItemProgress);
}
