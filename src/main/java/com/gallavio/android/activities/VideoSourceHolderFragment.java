/*
 * Shows one video item with a play/pause overlay button that either drives a cast session for the
 * item or hands playback to the inherited local or remote path. onCreateView inflates the overlay,
 * registers the fragment as a cast listener and, if this item is already being cast by us, starts
 * in the casting state with a pause icon. onPlay reads the shared isCasting field to choose
 * between pausing, resuming or starting a cast, and falls back to super.onPlay when no session is
 * active. Cast callbacks keep isCasting and the button icon in step, posting every view change
 * through the activity's UI thread. playRemotely refreshes the item on a new thread under
 * bandwidth-saver control, then plays or offers a retry while transcoding.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AutoCastSourceHolderFragmentController;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class VideoSourceHolderFragment extends PlayableItemSourceHolderFragment
        implements CastItemSourceHolderFragment, Cast.CastListener {

    private static final String TAG_LOG = VideoSourceHolderFragment.class.getSimpleName();

    private View overlay;

    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;
    private ImageView btnPlay;
    private View progressLoading;

    private Cast castController;

    /**
     * Three cast states with values 0, 1 and 2; they are instance fields, so they are compared by
     * value and not usable as switch labels.
     */
    private int NOT_CASTING = 0;
    private int CAST_IS_PAUSED = NOT_CASTING + 1;
    private int IS_CASTING = CAST_IS_PAUSED + 1;

    /**
     * Tracks this fragment's view of the cast session: onPlay, onCastResult, updatePlayPauseState
     * and onDisconnect move it between the three states.
     */
    private int isCasting = NOT_CASTING;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A ViewStub can be inflated only once, so the overlay is kept in a field for
        // displayOverlay and the button lookups below.
        overlay = ((ViewStub) v.findViewById(R.id.stub_videoicon)).inflate();
        overlay.setVisibility(View.VISIBLE);

        CastControllerFactory.getFactory();
        getActivity();
        castController = PlatformFactory.getCastController();
        // The listener is removed in onDestroyView and again in onDestroy.
        castController.addCastListener(this);


        mPauseDrawable = getActivity().getResources().getDrawable(R.drawable.openitem_btnpause);
        mPlayDrawable = getActivity().getResources().getDrawable(R.drawable.play);

        btnPlay = (ImageView) overlay.findViewById(R.id.openitem_btnplay);

        //If you are playing an item in the device and you casting an item
        if (btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);

            // Family-plugin items never enter the cast check; for others, an item already being
            // cast by us starts as IS_CASTING with a pause icon, so the first tap pauses it.
            RefreshablePlugin plugin = getRefreshablePlugin();
            if (!(plugin instanceof FamilyPlugin)) {
                if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), plugin)) {
                    loadBtnPlayDrawable(mPauseDrawable);
                    isCasting = IS_CASTING;
                }
            }
        }

        progressLoading = overlay.findViewById(R.id.openitem_progress_loader);
        // The loader starts hidden; setLoadingVisibility shows it only while the cast player is
        // buffering.
        if (progressLoading != null) {
            progressLoading.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The extra video menu is added only for items outside the family source.
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_video, menu);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // btnPlay was looked up in onCreateView, which runs first; it stays null when the overlay
        // layout has no play button.
        if (btnPlay != null) {
            btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.debug(TAG_LOG, "Click Play!");
                    onPlay();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        castController.removeCastListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPlay() {
        boolean success = true;

        RefreshablePlugin plugin = getRefreshablePlugin();
        // The cast branch runs only while a session is active and the item is not from the family
        // plugin; otherwise the superclass plays the item.
        if (castController.isCasting() && !(plugin instanceof FamilyPlugin)) {
            boolean isCastedByUs = castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), plugin);
            // With three states, this holds only when isCasting is IS_CASTING, so a tap on our own
            // casting item pauses it.
            if (isCastedByUs &&
                    isCasting != NOT_CASTING && isCasting != CAST_IS_PAUSED) {
                if (isCastedByUs) {
                    isCasting = CAST_IS_PAUSED;
                    castController.onPauseCast();
                }
            } else if (isCastedByUs && isCasting != NOT_CASTING) {

                // Reached only when our item is cast and isCasting is CAST_IS_PAUSED, so the tap
                // resumes it.
                if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), plugin)) {
                    castController.onPlayCast();
                    isCasting = IS_CASTING;
                }
            } else {
                // the box is currently not playing if the video is not already casted
                DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
                Localization localization = AndroidLocalization.from(getActivity());
                Screen screen = (Screen) getActivity();

                // Dropbox and Gmail items are refused with a source-specific message; any other
                // item is sent to castItem, and isCasting becomes IS_CASTING only when
                // onCastResult reports success.
                ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"), plugin);
                if (!MediaMetadataUtils.isDropboxItem(itemLocation.getTuple())
                        && !MediaMetadataUtils.isGmailItem(itemLocation.getTuple())) {
                    displayManager.showMessage(screen, localization.getLanguage("cast_video_please_wait"));
                    castItem(false, plugin, itemLocation);
                } else {
                    isCasting = NOT_CASTING;
                    displayManager.showMessage(screen, localization.getLanguageWithSource("chromecast_cannot_cast", plugin.getTag()));
                }
            }
        } else {
            // A false result means the item could not be played; the item's transcoding status
            // then decides which message the user sees.
            success = super.onPlay();

            Controller controller = AppInitializer.i(getActivity()).getController();
            if (!success) {
                // check if the item is transcoding or not.
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(getItemId(),
                        getRefreshablePlugin().getMetadataTable());
                TranscodingRelation tr = new TranscodingRelation();

                // The status is looked up by the item's guid column; only the value "P" leads to
                // the transcoding prompt, while null or any other value shows the unplayable
                // message.
                String trStatus = tr.getTranscodingStatusForGuid(itemTuple.getStringField(itemTuple.getColIndexOrThrow("guid")));
                if (trStatus != null && trStatus.equals("P")) {
                    showTranscodingInProgress();
                } else {
                    Log.info(TAG_LOG, "This item cannot be played: hide the play control");
                    showItemUnplayableMessage();
                }
            }
            // The play event is reported whether or not playback succeeded, but only when
            // monitoring is on and the user allowed it.
            if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                reportToMonitor(controller);
            }
        }
        return success;
    }

    /**
     * Shows a wait message, then asks the user to download and play or cancel; the last argument 1
     * passed to promptSelection matches the index given to the cancel option.
     */
    private void showTranscodingInProgress() {
        Localization localization = AndroidLocalization.from(getActivity());
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Screen screen = (Screen) getActivity();

        displayManager.showMessage(screen, localization.getLanguage("open_video_play_getting_xcoded"));

        DialogOption downloadAndPlay = new DialogOption(displayManager, screen,
                localization.getLanguage("open_video_play_after_download"), 0) {
            public void onClick() {
                Log.debug(TAG_LOG, "DOWNLOAD & PLAY selected");
                downloadAndOpen();
            }
        };

        DialogOption cancel = new DialogOption(displayManager, screen,
                localization.getLanguage("open_video_play_cancel"), 1) {
            public void onClick() {
                Log.debug(TAG_LOG, "Cancelled");
            }
        };
        cancel.setDark(true);

        DialogOption[] options = new DialogOption[] {downloadAndPlay, cancel};
        String question = localization.getLanguage("open_video_play_xcoding");
        displayManager.promptSelection(screen, question, options, 1);
    }

    /**
     * Sends a play event whose name comes from localization, with ITEM set to video and CLOUD
     * added only when the item's cloud is non-empty.
     */
    private void reportToMonitor(Controller controller) {
        String action = controller.getLocalization().getLanguage("monitor_tag_generic_actions_play");
        RefreshablePlugin plugin = getRefreshablePlugin();
        ItemLocation mItemLocation = new ItemLocation(getArguments().getLong("item_id"), plugin);
        Tuple currentItem = mItemLocation.getTuple();

        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), "video");
        String cloud = MonitorReporterUtils.getItemCloud(currentItem);
        if (!StringUtil.isNullOrEmpty(cloud)) {
            extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.getItemCloud(currentItem));
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: " + action + ", parameters: " + extras.toString());
        }

        controller.getMonitor().sendEvent(action, extras);
    }

    @Override
    protected void playRemotely(final ItemPlayer player, final ItemLocation itemLocation) {
        final Screen screen = (Screen) getActivity();

        if (isConnectionAvailableOrDisplayMessage()) {
            final long fileSize = getItemSize(itemLocation.getTuple());

            BandwidthSaverController.ContinueTask taskForContinue = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsCheckWasNeeded) {
                    // The refresh contacts the server, so it runs on a new thread started from the
                    // continue task.
                    Thread t = new Thread() {
                        public void run() {
                            refreshAndPlayOrAskForRetry(player, itemLocation);
                        }
                    };
                    t.start();
                }
                @Override
                public boolean transfersItemsBiggerThan(long thresholdBytes) {
                    // Lets the bandwidth saver compare the item size with its threshold; for
                    // example a 50 MB file against a 20 MB threshold returns true.
                    return (fileSize > thresholdBytes);
                }
            };

            BandwidthSaverController bwsc =
                    AppInitializer.i(getActivity()).getController().getBandwidthSaverController();

            bwsc.performTaskUnderBandwidthSaverControl(screen, taskForContinue, false, false, false);
        }
    }

    /**
     * Facebook items report Long.MAX_VALUE, so transfersItemsBiggerThan is true for any threshold
     * below that value; other items read the size column of their tuple.
     */
    private long getItemSize(Tuple item) {
        if (MediaMetadataUtils.isFacebookItem(item)) {
            return Long.MAX_VALUE;
        }
        return item.getLongField(item.getColIndexOrThrow("size")).longValue();
    }

    /**
     * Runs off the UI thread: it shows a wait message, refreshes the item's locations, then either
     * plays or prompts while transcoding is still in progress.
     */
    private void refreshAndPlayOrAskForRetry(final ItemPlayer player, final ItemLocation itemLocation) {
        Localization localization = AndroidLocalization.from(getActivity());
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Screen screen = (Screen) getActivity();

        // Display the "please wait..." text as soon as possible while the transcoding status is checked.
        displayManager.showMessage(screen, localization.getLanguage("open_video_play_getting_xcoded"));

        // Force a refresh to refresh the transcoding option
        itemLocation.refreshLocationsFromServer();

        if (itemLocation.getFullItem().isTranscodingInProgress()) {
            DialogOption retry = new DialogOption(displayManager, screen,
                    localization.getLanguage("open_video_play_retry"), 0) {
                public void onClick() {
                    Log.debug(TAG_LOG, "RETRY selected");
                    // Retry calls this method again, so the user can keep retrying until
                    // transcoding ends or another option is chosen.
                    refreshAndPlayOrAskForRetry(player, itemLocation);
                }
            };

            DialogOption downloadAndPlay = new DialogOption(displayManager, screen,
                    localization.getLanguage("open_video_play_after_download"), 1) {
                public void onClick() {
                    Log.debug(TAG_LOG, "DOWNLOAD & PLAY selected");
                    downloadAndOpen();
                }
            };

            DialogOption cancel = new DialogOption(displayManager, screen,
                    localization.getLanguage("open_video_play_cancel"), 2) {
                public void onClick() {
                    Log.debug(TAG_LOG, "Cancelled");
                }
            };
            cancel.setDark(true);

            DialogOption[] options = new DialogOption[] {retry, downloadAndPlay, cancel};
            String question = localization.getLanguage("open_video_play_xcoding");
            // The last argument 2 matches the index given to the cancel option, the third of the
            // three options.
            displayManager.promptSelection(screen, question, options, 2);
        } else {
            playVideo(player, itemLocation);
        }
    }

    /**
     * Wraps the single location in a playback moved to position 0, so the player starts at the
     * first and only entry, then starts playback on a new thread.
     */
    private void playVideo(final ItemPlayer player, ItemLocation location) {
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(location);
        Playback.Position positionZero = playback.new Position(0);
        playback.moveTo(positionZero);
        player.setPlayback(playback);

        Thread t = new Thread() {
            public void run() {
                player.play((Screen) getActivity());
            }
        };
        t.start();
    }

    /**
     * The message key is filled in with the source plugin's tag, so the text can name where the
     * item comes from.
     */
    private void showItemUnplayableMessage() {
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Localization localization = AndroidLocalization.from(getActivity());
        Screen screen = (Screen) getActivity();

        String msg = localization.getLanguageWithSource("open_item_unplayable",
                getRefreshablePlugin().getTag());
        displayManager.showMessage(screen, msg);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops cast callbacks once the view is torn down; onDestroy removes the listener a second
        // time.
        castController.removeCastListener(this);
    }

    @Override
    public SourceHolderFragmentController getSourceHolderFragmentController() {
        // Created lazily on first use and cached in the inherited field, so later calls return the
        // same auto-cast controller.
        if (sourceHolderFragmentController == null) {
            sourceHolderFragmentController = new AutoCastSourceHolderFragmentController(this, getRefreshablePlugin(), getItemId());
        }
        return sourceHolderFragmentController;
    }

    @Override
    public void castItem(boolean isFamily, RefreshablePlugin sourcePlugin, ItemLocation mItemLocation) {
        // The isFamily flag is not used here; a null location does nothing, so no cast starts and
        // isCasting is left unchanged.
        if (mItemLocation != null) {
            castController.castItem(sourcePlugin, mItemLocation.getTuple());
        }
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        // When another item or no item is being cast by us, the button falls back to the play
        // icon.
        if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            updatePlayPauseState();
        } else {
            loadBtnPlayDrawable(mPlayDrawable);
        }
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        // Metadata updates only refresh the button when the cast item is ours; unlike status
        // updates, nothing is reset otherwise.
        if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            updatePlayPauseState();
        }
    }

    @Override
    public void onCastResult(boolean castResult) {
        // Only a successful result moves the state to IS_CASTING, and only from NOT_CASTING or
        // CAST_IS_PAUSED; a failed result leaves the state as it was.
        if ((isCasting == NOT_CASTING || isCasting == CAST_IS_PAUSED) && castResult) {
            isCasting = IS_CASTING;
        }
    }

    @Override
    public void onDisconnect() {
        // The icon and button are restored only when our item was being cast, but the state is
        // reset to NOT_CASTING in every case.
        if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            loadBtnPlayDrawable(mPlayDrawable);
            adjustControlsVisibility(true);
        }
        isCasting = NOT_CASTING;
    }

    /**
     * Maps the cast player's state onto the button: playing shows pause, paused or idle show play,
     * buffering hides the button and shows the loader, and any other state shows play.
     */
    private void updatePlayPauseState() {
        if (btnPlay != null) {
            int playState = castController.getPlayerState();
            // A value of -1 means no media status yet, so the button and state are left untouched.
            if (playState == -1) {
                // no media status yet, do nothing.
                return;
            }

            if (playState == castController.getPlayerStatePlaying()) {
                loadBtnPlayDrawable(mPauseDrawable);
                adjustControlsVisibility(true);

            } else if (playState == castController.getPlayerStatePaused()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
                // Only an active cast moves to CAST_IS_PAUSED, so a pause seen while NOT_CASTING
                // does not mark the item as cast.
                if (isCasting == IS_CASTING) {
                    isCasting = CAST_IS_PAUSED;
                }

            } else if (playState == castController.getPlayerStateIdle()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
                int IdleReason = castController.getIdleStatus();
                // Only a finished idle reason resets the state to NOT_CASTING, so the next tap
                // starts a new cast; other idle reasons keep the current state.
                if (IdleReason != -1 && IdleReason == castController.getIdleReasonFinished()) {
                    isCasting = NOT_CASTING;
                }
            } else if (playState == castController.getPlayerStateBuffering()) {
                adjustControlsVisibility(false);

            } else {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
            }
        }
    }

    /**
     * Posted to the UI thread so cast callbacks can call it; setBackground exists only from API 16
     * (JELLY_BEAN), so older devices use setBackgroundDrawable.
     */
    private void loadBtnPlayDrawable(Drawable drawable) {
        final int sdk = android.os.Build.VERSION.SDK_INT;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    btnPlay.setBackgroundDrawable(drawable);
                } else {
                    btnPlay.setBackground(drawable);
                }
            }
        });
    }

    private void adjustControlsVisibility(boolean visible) {
        // INVISIBLE keeps the button's layout space, and the loader is shown exactly when the
        // button is hidden.
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPlay.setVisibility(visibility);
            }
        });
        setLoadingVisibility(!visible);
    }

    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        // When the fragment is detached the runnable is dropped with a debug log instead of being
        // run.
        if (activity == null) {
            Log.debug(TAG_LOG, "unable to find activity, not running runnable");
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    private void setLoadingVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hidden uses GONE, so the loader takes no layout space when not shown.
                progressLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void displayOverlay(boolean shouldDisplay) {
        // The whole overlay, button and loader included, is shown or removed from layout together.
        if (shouldDisplay) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean useSourceHolderFragmentNetworkProgress() {
        return true;
    }
}
