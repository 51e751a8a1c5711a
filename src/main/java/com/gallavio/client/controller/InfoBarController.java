/*
 * Keeps an open-item screen's info bar in step with the item's transfer. attachToItem computes the
 * item's state and, for uploads or saves, subscribes to the matching running network task's
 * progress notifier. It then forwards progress and state to the registered listener. Every call to
 * the listener goes through infoBarLock and is skipped while no listener is set. The download and
 * upload outcome callbacks reset the displayed state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.ProgressNotifier;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemStateHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

public class InfoBarController implements ProgressListener {
    
    private static final String TAG_LOG = InfoBarController.class.getSimpleName();

    /**
     * Guards only the screen reference. currentProgressNotifier is read and written without this
     * lock.
     */
    private final Object infoBarLock = new Object();
    private RefreshablePlugin refreshablePlugin;
    private Controller controller;
    private InfoBarControllerListener screen;
    /**
     * At most one notifier at a time; this instance is registered as a progress listener on it.
     */
    private ProgressNotifier currentProgressNotifier;

    public interface InfoBarControllerListener {
        void setOpenItemProgress(Progress progress);
        void setOpenItemProgressBarVisible(boolean visible);
        void setOpenItemState(OpenItemScreen.OpenItemState state);
    }

    public InfoBarController(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
    }

    public void setInfoScreen(InfoBarControllerListener screen) {
        synchronized (infoBarLock) {
            this.screen = screen;
        }
    }

    /**
     * Synchronized on this, then takes infoBarLock inside setOpenItemProgress, so the lock order
     * is this before infoBarLock.
     */
    public synchronized void notifyProgress(Progress progress) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Progress notified: " + progress);
        }
        setOpenItemProgress(progress);
    }

    /**
     * Only the UPLOADING and SAVING states attach to a running task. Any other state detaches from
     * a previous task and updates the displayed state.
     */
    public void attachToItem(Tuple item) {
        OpenItemScreen.OpenItemState state = 
            new OpenItemStateHandler(controller, refreshablePlugin)
                .computeOpenItemState(item);
        
        // The item key must be a Long or the cast throws. The task lookup may return null, and
        // attachToProgressNotifier accepts that.
        if (OpenItemScreen.OpenItemState.UPLOADING.equals(state)) {
            attachToProgressNotifier(
                findItemUploadTask((Long)item.getKey(),
                        refreshablePlugin.getSyncSource(), 
                        controller));
        } else if (OpenItemScreen.OpenItemState.SAVING.equals(state)) {
            attachToProgressNotifier(
                findItemDownloadTask((Long)item.getKey(),
                        refreshablePlugin.getSyncSource(), 
                        controller));
        } else if (currentProgressNotifier != null) {
            currentProgressNotifier.removeProgressListener(this);
            currentProgressNotifier = null;
        }

        // Pushed after attaching or detaching in every branch, so the bar shows the computed state
        // even when no task was found.
        setOpenItemState(state);
    }

    private static ItemDownloadTask findItemDownloadTask(Long itemId, SyncSource source, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemDownloadTask(itemId, source);
    }

    private static ItemUploadTask findItemUploadTask(Long itemId, SyncSource source, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemUploadTask(itemId, source);
    }

    private void attachToProgressNotifier(ProgressNotifier pn) {
        // The previous listener is removed only when switching to a different notifier. The
        // progress bar is shown even when pn is null.
        if (currentProgressNotifier != null && currentProgressNotifier != pn) {
            currentProgressNotifier.removeProgressListener(this);
        }
        setProgressBarVisible(true);
        currentProgressNotifier = pn;
        if (currentProgressNotifier != null) {
            currentProgressNotifier.addProgressListener(this);
        }
    }

    public void setProgressBarVisible(boolean visible) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemProgressBarVisible(visible);
            }
        }
    }

    private void setOpenItemProgress(Progress progress) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemProgress(progress);
            }
        }
    }

    public void onDownloadSuccess(boolean removeMessage, Tuple tuple) {
        // Reacts only to a null tuple or a media hub item; other tuples leave the bar untouched.
        if (tuple == null || MediaMetadataUtils.isOneMediaHubItem(tuple)) {
            if (removeMessage) {
                // Reset the state only when requested by the caller.
                setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
            }
             // In every case if the item is downloaded the download bar must be removed.
            setProgressBarVisible(false);
        }
    }

    /**
     * A failed download falls back to REMOTE_ITEM, while both upload outcomes return to
     * DEFAULT_STATE. None of these calls hides the progress bar.
     */
    public void onDownloadError() {
        setOpenItemState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    public void onUploadSuccess() {
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void onUploadError() {
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void setOpenItemState(OpenItemScreen.OpenItemState barState) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemState(barState);
            }
        }
    }
}
