/*
 * Shows an album screen with a collapsing cover header: it loads the label for the current filter,
 * fills the header's name, date and item/share texts, and shows a cover image that is decoded off
 * the main thread. An app bar offset listener switches between the collapsed toolbar title and the
 * expanded details block as the user scrolls. On resume it may show a tooltip, at most once per 24
 * hours and only until a montage has been played, that starts a montage when touched. Ripple and
 * cover work share one CompositeDisposable, which onDestroy disposes before releasing the montage
 * controller.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.controller.BaseTooltipCallback;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.SourceLabelFilteredAlbumViewController;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.LabelCoverView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

public class AndroidAlbumView extends AndroidEditableLabelView implements MontagePlayer, LabelCoverView {

    private static final String TAG_LOG = AndroidAlbumView.class.getSimpleName();
    /**
     * Cache key under which postShowPlayMontageTooltip stores the millis of the last tooltip
     * showing; shouldShownMontagesTooltip reads it back.
     */
    private static final String LAST_POPUP_SHOWN_CACHE_ENTRY_KEY = "LAST_POPUP_SHOWN_CACHE_ENTRY_KEY";
    public static final int MONTAGE_POPUP_ID = 456;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap between two showings of the montage
     * tooltip.
     */
    private static final long PLAY_MONTAGE_TOOLTIP_TIME_DISTANCE = 24 * 60 * 60 * 1000; // 24 hours

    private Toolbar toolbar;
    private ImageView imageViewCover;
    private AppBarLayout appBarLayout;
    private RelativeLayout detailsRelativeLayout;

    /**
     * Guid of the cover currently shown, 0 until one is loaded; loadCoverOnTopIfNecessary reloads
     * only when the label's cover id differs from it, so repeated calls with the same cover do no
     * work.
     */
    private long coverGuid = 0;

    /**
     * Whether the collapsed toolbar title is showing; updateToolbarDisplay compares against it so
     * the switch runs once per transition, not on every offset callback.
     */
    private boolean isTitleBeingDisplayed = true;
    /**
     * Starts false so the first return to the fully expanded offset fades the details block in.
     */
    private boolean isDetailsBeingDisplayed = false;

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private MontagePlayerController montagePlayerController;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        imageViewCover = findViewById(R.id.cover_img_holder);
        appBarLayout = findViewById(R.id.appbar);
        detailsRelativeLayout = findViewById(R.id.cover_album_details);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        // The controller gets this activity as its MontagePlayer.
        montagePlayerController = new MontagePlayerController(this);

        // Called from the UI thread, so runOnUiThread runs it at once and theLabel is loaded and
        // the texts filled before the listener and cover steps below.
        reloadLabel();

        setOffsetChangedListener();

        // reloadLabel has already tried the cover; this call does nothing unless the cover id
        // changed, thanks to the coverGuid check.
        loadCoverOnTopIfNecessary();
    }

    @Override
    public void showMontageFeature(boolean shouldShowRipple) {
        final View montagePlayRippleLayout = findViewById(R.id.montage_play_ripple);

        if (montagePlayRippleLayout != null) {
            montagePlayRippleLayout.post(() -> montagePlayRippleLayout.setVisibility(shouldShowRipple ? View.VISIBLE : View.GONE));
        }
        if (shouldShowRipple) {
            // Posted so the ripple starts after the toolbar is laid out; its disposable joins the
            // composite so onDestroy can stop it.
            collapsingToolbarLayout.post(() -> compositeDisposable.add(
                    MontageRipple.showButtonWithRipple(collapsingToolbarLayout, this)));
        }
    }

    private void showPlayMontageTooltip() {
        final View montagePlayRippleLayout = findViewById(R.id.montage_play_ripple);

        // The tooltip anchors to the ripple, so it is shown only while showMontageFeature has made
        // that layout visible.
        if (montagePlayRippleLayout != null && montagePlayRippleLayout.getVisibility() == View.VISIBLE) {
            montagePlayRippleLayout.post(() -> postShowPlayMontageTooltip(montagePlayRippleLayout));
        }
    }

    private void postShowPlayMontageTooltip(View montagePlayRippleLayout) {
        String tooltipMessage = controller.getLocalization().getLanguage("try_montages_popup_message");

        Tooltip.Callback callback = new BaseTooltipCallback() {
            @Override
            public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
                // Only a close whose touch landed on the tooltip starts the montage; any other
                // close just dismisses it.
                if (containsTouch) {
                    playMontage();
                }
            }
        };

        Tooltip.TooltipView tooltipView = Tooltip.make(this,
                new Tooltip.Builder(MONTAGE_POPUP_ID)
                        .anchor(montagePlayRippleLayout, Tooltip.Gravity.BOTTOM)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .fitToScreen(true)
                        .text(tooltipMessage)
                        .withArrow(true)
                        .withStyleId(R.style.tool_tip_balloon_layout)
                        .withCallback(callback)
                        .withOverlay(false)
                        .build());

        tooltipView.show();
        // Records the show time so shouldShownMontagesTooltip holds the tooltip back for the next
        // 24 hours.
        controller.getCache().put(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY, System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldShownMontagesTooltip()) {
            showPlayMontageTooltip();
        }

    }

    private boolean shouldShownMontagesTooltip() {
        boolean montagePlayedOnce = controller.getConfiguration().getMontagePlayed();

        Long lastTimeShown = (Long) controller.getCache().get(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY);
        // A missing entry becomes 0, so the elapsed time is the whole epoch and the popup is
        // allowed.
        lastTimeShown = lastTimeShown == null ? 0 : lastTimeShown;
        // Example: shown at T and now T + 3 h gives 10,800,000, which is not above 86,400,000, so
        // the tooltip is skipped.
        boolean canShowPopup = (System.currentTimeMillis() - lastTimeShown) > PLAY_MONTAGE_TOOLTIP_TIME_DISTANCE;

        return !montagePlayedOnce && canShowPopup;
    }

    private void loadTheLabelData() {
        // May be null when no label matches the filter; the text helpers below then return "".
        theLabel = Controller.getInstance().getLabels().getLabel(labelFilter);
        if (theLabel != null) {
            theLabel.buildLabelItemAndShareString(refreshablePlugin);
        }
    }

    @Override
    public void reloadLabel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTheLabelData();
                setLabelsDetails();
                // While the header is expanded the title stays blank, as set by
                // updateToolbarDisplay(false).
                if (isTitleBeingDisplayed) {
                    collapsingToolbarLayout.setTitle(getLabelTitle());
                }
                loadCoverOnTopIfNecessary();
            }
        });
    }

    private String getLabelTitle() {
        return theLabel == null ? "" : theLabel.getName();
    }

    private void setOffsetChangedListener() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Example: scroll range 600 and toolbar height 150 give -450; offsets above -450
                // count as expanded and at or below it as collapsed.
                int showTilelAtOffsetValue = -(appBarLayout.getTotalScrollRange() - toolbar.getHeight());

                if (verticalOffset > showTilelAtOffsetValue) {
                    updateToolbarDisplay(false);
                    // Details fade in only at the fully expanded offset 0 and only if hidden;
                    // updateToolbarDisplay(true) fades them out on collapse.
                    if (verticalOffset == 0 && !isDetailsBeingDisplayed) {
                        toggleDetailsViewWithAnimation(true);
                    }
                } else {
                    updateToolbarDisplay(true);
                }
            }
        });
    }

    private void setLabelsDetails() {
        TextView albumName = findViewById(R.id.cover_txt_album_name);
        albumName.setText(getLabelTitle());
        TextView albumDate = findViewById(R.id.cover_txt_album_date);
        albumDate.setText(getDateRepresentation());
        TextView albumItemsNShare = findViewById(R.id.cover_txt_items_share);
        albumItemsNShare.setText(getLabelItemsAndShare());
    }
    
    private String getLabelItemsAndShare() {
        return theLabel == null ? "" : theLabel.getLabelItemsAndState(Controller.getInstance().getLocalization());
    }
    
    private String getDateRepresentation() {
        return theLabel == null ? "" : theLabel.getDateRepresentation();
    }

    private void toggleDetailsViewWithAnimation(boolean toShow) {
        // setFillAfter keeps the final alpha, so the details stay hidden or shown after the 600 ms
        // animation ends.
        AlphaAnimation invisibilityAnimation = toShow ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        isDetailsBeingDisplayed = toShow;
        invisibilityAnimation.setDuration(600);
        invisibilityAnimation.setFillAfter(true);
        detailsRelativeLayout.startAnimation(invisibilityAnimation);
    }

    private void updateToolbarDisplay(boolean toShow) {
        // Acts only on a change of state, so each collapse or expand runs its title and fade steps
        // once.
        if (toShow != isTitleBeingDisplayed) {
            if (toShow) {
                // The controller refreshes the toolbar title first, so the copy into the
                // collapsing layout picks up the current value.
                getViewController().updateToolbarTitle();
                toggleDetailsViewWithAnimation(false);
                collapsingToolbarLayout.setTitle(toolbar.getTitle());
            } else {
                toolbar.setTitle("");
                collapsingToolbarLayout.setTitle(" ");
            }
            isTitleBeingDisplayed = toShow;
        }
    }

    private void loadCoverOnTopIfNecessary() {
        if (theLabel != null && coverGuid != theLabel.getCoverId()) {
            coverGuid = theLabel.getCoverId();
            Tuple coverItem = MediaMetadataUtils.getItemFromGuid(coverGuid, refreshablePlugin.getMetadataTable());
            ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnails(coverItem);

            if (coverItem != null) {
                // A preview path is shown without fetching; a thumbnail path alone is shown and a
                // better cover is also requested; with neither, only the fetch runs.
                if (thumbnailInfo != null && StringUtil.isNotNullNorEmpty(thumbnailInfo.previewPath)) {
                    setCover(thumbnailInfo);
                } else if (thumbnailInfo != null && StringUtil.isNotNullNorEmpty(thumbnailInfo.thumbnailPath)) {
                    setCover(thumbnailInfo);
                    getViewController().coverFetch(coverItem);
                } else {
                    getViewController().coverFetch(coverItem);
                }
            }
        }
    }

    @Override
    public void setCover(ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        // Decodes on the io scheduler and sets the drawable on the main thread; a failed decode
        // leaves the previous image in place.
        compositeDisposable.add(Observable.fromCallable(() ->
                AndroidMediaUtils.getDrawableFromThumbnailInfo(getApplicationContext(), thumbnailInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> imageViewCover.setImageDrawable(drawable), throwable -> {
                    // The cover stays unset when the thumbnail cannot be decoded.
                }));
    }

    @Override
    protected int getSourceFilteredViewResorce() {
        return R.layout.actalbumsourcefilteredview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;
        switch (mi.getItemId()) {
            case R.id.menu_label_setcover:
                // Without network the item still counts as handled but no picker opens.
                if (hasNetwork()) {
                    launchPickItemActivity(theLabel, LabelActionsView.LaunchPickItemOptions.SETCOVER);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(mi);
        }
        return handled;
    }

    @Override
    protected SourceLabelFilteredAlbumViewController createViewController() {
        return new SourceLabelFilteredAlbumViewController(controller, this, refreshablePlugin, labelFilter);
    }

    @Override
    protected SourceLabelFilteredAlbumViewController getViewController() {
        return (SourceLabelFilteredAlbumViewController) super.getViewController();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // picked cover item
                case 3: {
                    // Only the first returned id becomes the label's cover.
                    long[] itemIds = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                    getViewController().setCover(itemIds[0], theLabel);
                }
                break;
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Hidden while the action mode bar is shown and made visible again in
        // onSupportActionModeFinished.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending montage ripple and cover work only if not already disposed.
        if (compositeDisposable != null && compositeDisposable.isDisposed() == Boolean.FALSE) {
            compositeDisposable.dispose();
        }
        // Released after the composite so no ripple work outlives the controller.
        montagePlayerController.onDestroy();
    }
}
