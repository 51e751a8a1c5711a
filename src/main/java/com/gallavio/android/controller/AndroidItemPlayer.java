/*
 * Hands the current playlist item to an installed Android app that can view it, by sending a VIEW
 * intent. The screen-based play wraps a fallback that shows a localized OK dialog. It passes that
 * fallback to the context-based play, which resolves the current item from the inherited playback.
 * That method moves an unknown position to zero and marks skipped items broken. The lowest-level
 * play turns the path into a Uri through preparePlay and starts the activity. Pause only resets
 * the status to idle and replay does nothing, so no playback state is kept here beyond the status.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.URLUtil;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

public class AndroidItemPlayer extends FilterableItemPlayer {

    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected Localization localization;
    protected DisplayManager displayManager;

    /**
     * Localization and display manager are read once from the controller, and its configuration
     * goes to the superclass together with the plugin and initial status.
     */
    public AndroidItemPlayer(Controller controller, RefreshablePlugin sourcePlugin, int initialStatus) {
        super(sourcePlugin, initialStatus, controller.getConfiguration());
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    /**
     * Builds the Uri to play from a path or a full URI.
     * From Android N (API 24) on, a file:// URI can't be handed to other apps,
     * so file URIs are turned into content:// URIs through the FileProvider.
     */
    protected static Uri preparePlay(String path, String mimeType, Context context) {
        Uri uri;
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Playing " + mimeType);
        }

        if (path.matches("[a-z]+:.*")) {
            // If the path has a valid scheme consider it as a full URI
            uri = getUriConsideringAndroidNRestrictions(context, path);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        return uri;
    }

    private static Uri getUriConsideringAndroidNRestrictions(Context context, String path) {
        Uri uri = Uri.parse(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && URLUtil.isFileUrl(path)) {
            try {
                uri = FileProvider.getUriForFile(context, PlatformEnvironmentImpl.getFileProviderAuthorityString(), new File(uri.getPath()));
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Failed to build item Uri from path: " + path, ex);
            }
        }
        return uri;
    }

    @Override
    public boolean pause() {
        // Returns false and only marks the status idle; nothing else is stopped here.
        setStatus(STATUS_IDLE);
        return false;
    }

    @Override
    public boolean play(Screen screen) {
        boolean result;

        if (screen == null) {
            Log.error(TAG_LOG, "No screen, no play");
            result = false;
        } else {
            // The screen's UI object must be a Context, or this cast throws.
            Context context = (Context) screen.getUiScreen();
            Runnable actionToTakeIfUnableToPlay = new Runnable() {
                @Override
                public void run() {
                    String message;
                    // The message is chosen when the fallback runs, from the item current at that
                    // time; any path starting with "http", including "https", gets the remote
                    // wording.
                    if (playback.getCurrentItemLocation().getFullItem().getPlayablePath().startsWith("http")) {
                        message = localization.getLanguageWithNumber("open_item_no_player_remote", refreshablePlugin.getTag(), 1);
                    } else {
                        message = localization.getLanguageWithNumber("open_item_no_player_local", refreshablePlugin.getTag(), 1);
                    }
                    displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
                }
            };
            result = play(context, actionToTakeIfUnableToPlay);
        }
        return result;
    }

    public boolean play(Context context, Runnable actionToTakeIfUnableToPlay) {
        boolean result = false;

        // Moving to position 0 ensures getCurrentItem and getCurrentItemLocation below refer to an
        // actual item.
        if (playback.getPosition().isUnknown()) {
            // If the position is unknown, start at zero
            playback.moveTo(playback.new Position(0));
        }

        if (isToBeSkipped(getCurrentItem())) {
            // The item isn't suitable to be played according to some configuration
            Log.error(TAG_LOG, "This item cannot be played according to the current configuration");
            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            // pause() sets its own status, which setStatus(STATUS_BROKEN) then overrides. The fallback has
            // already run by this point, and the result stays false.
            pause();
            setStatus(STATUS_BROKEN);
        } else {
            // Extract the item from the location
            ItemLocation currentItemLocation = playback.getCurrentItemLocation();
            String playablePath = currentItemLocation.getFullItem().getPlayablePath();

            String mimeType = currentItemLocation.getFullItem().getOrInferMimeType();

            boolean isLocal = currentItemLocation.getFullItem().isLocal();
            // Path, MIME type (given or inferred), locality and tuple all come from the same
            // current location.
            result = play(playablePath, mimeType, context, actionToTakeIfUnableToPlay, isLocal, currentItemLocation.getTuple());
        }
        return result;
    }

    /**
     * Returns true once startActivity succeeds. Any Throwable, such as no app handling the intent,
     * is logged, runs the fallback if present and yields false.
     */
    protected boolean play(String url, String mimeType, Context context, Runnable actionToTakeIfUnableToPlay, boolean isLocal, Tuple item) {
        boolean result = true;
        Uri uri = preparePlay(url, mimeType, context);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a MIME type only the data is set, leaving type resolution to the system from the
        // Uri.
        if (StringUtil.isNotNullNorEmpty(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Not able to play item", t);
            }
            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            result = false;
        }
        return result;
    }

    @Override
    public void replay() {
        // Nothing to do
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }
}
