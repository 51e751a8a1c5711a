/*
 * Builds the card rows of a highlights list: each card shows a cover thumbnail under a gradient, a
 * title, and an action menu whose items call into the highlights view controller.
 * onCreateViewHolder asks the media-type plugin manager for a thumbnail view matching the source's
 * cover media type, places it in the inflated card, and makeViewHolder binds the card's child
 * views into a DetailedLabelViewHolder. onBindViewHolder reads a Label from the adapter cursor and
 * fills the title and id. It then rebuilds the row menu, replaces any running cover bind task with
 * a new one, and attaches the click listener. All positions report one view type, and the map
 * handed to the wrapper holds only that entry.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.DetailedAlbumRVAdapter;
import com.gallavio.android.activities.adapter.DetailedLabelViewHolder;
import com.gallavio.android.activities.adapter.LabelViewHolder;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightsViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.util.Log;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class HighlightsRVAdapter extends DetailedAlbumRVAdapter {
    /** specific view type associated to this adapter */
    public static final int HIGHLIGHT_VIEW_TYPE  = 89;

    private static final String TAG_LOG = HighlightsRVAdapter.class.getSimpleName();

    private static final String HIGHLIGHT_VIEW_TYPE_STRING = "highlight_view";
    /**
     * HashMap to map the view type (provided by the plugin) to the ViewType
     * provided by the adapter (specific to a single adapter).
     */
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
    static {
        // The map holds exactly one entry, so getViewTypeCount reports 1.
        PLUGIN_TO_VIEW_TYPE_MAP.put(HIGHLIGHT_VIEW_TYPE_STRING, HIGHLIGHT_VIEW_TYPE);
    }

    private Observable<Boolean> montageFeatureEnabled;

    public HighlightsRVAdapter(final Screen containerUiScreen, final HighlightsViewController labelsViewController, final SourcePlugin sourcePlugin) {
        super(containerUiScreen, labelsViewController, sourcePlugin, true);
    }

    @Override
    public int getItemViewType(final int position) {
        // Position is ignored because every row uses the same card layout.
        return HIGHLIGHT_VIEW_TYPE;
    }

    @Override
    public HighlightsViewController getLabelsViewController() {
        // The constructor only accepts a HighlightsViewController for this slot, and the cast
        // relies on that.
        return (HighlightsViewController) super.getLabelsViewController();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        // A new ViewTypeMap is created on each call, built over the shared static map.
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public DetailedLabelViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The factory is chosen by the source plugin's label cover media type, so the kind of
        // thumbnail view depends on what media covers labels.
        ThumbnailViewFactory thumbnailViewFactory = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType());
        ThumbnailView thumbnailView = thumbnailViewFactory.createCoverThumbnailView();

        Context context = parent.getContext();
        View thumbnail = (View) thumbnailView.getThumbnailView();

        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.lay_highlights_card, parent, false);

        LinearLayout linearLayoutContainer = (LinearLayout) view.findViewById(R.id.highlights_card_cover);
        // Clearing the cover container drops whatever the layout placed there, so the frame added
        // below is its only child.
        linearLayoutContainer.removeAllViews();

        // The frame fills the container, holds the thumbnail, and gets the gradient drawable,
        // resolved with the parent's theme, as its foreground.
        FrameLayout frameLayout = new FrameLayout(getStyledContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        Drawable foreground = ResourcesCompat.getDrawable(resources, R.drawable.album_cover_gradient, theme);

        frameLayout.addView(thumbnail);
        // A foreground drawable is painted above the children, so the gradient overlays the
        // thumbnail.
        frameLayout.setForeground(foreground);

        linearLayoutContainer.addView(frameLayout);

        return makeViewHolder(thumbnailView, view);
    }

    @Override
    public void onBindViewHolder(final LabelViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only returns DetailedLabelViewHolder
        // instances.
        DetailedLabelViewHolder highlightRowViewHolder = (DetailedLabelViewHolder) holder;

        // The label comes from the cursor's current row; position is not passed to parseLabel.
        Label label = AndroidDataUtils.parseLabel(mCursor);
        highlightRowViewHolder.titleView.setText(label.getName());
        // Storing the id on the holder ties the recycled row to the label it now shows.
        highlightRowViewHolder.labelId = label.getId();

        // This override rebuilds the menu on every bind and does not use the sharing flag.
        setupLabelRowMenu(label, highlightRowViewHolder, false);

        // The token is requested for this label's id and handed to the bind task that loads the
        // cover.
        ThumbnailView.BindToken token = highlightRowViewHolder.coverView.getBindToken(label.getId());

        BindLocalTask task = getBindLocalTask(highlightRowViewHolder, label, token, position);
        // Aborting the earlier task keeps a recycled holder from receiving the cover of the label
        // it showed before.
        abortExistingAndExecuteThisTask(task);

        setItemViewClickListener(highlightRowViewHolder.itemView, label);

        // The remaining views of the holder are filled by the superclass helper.
        asyncUpdateViews(highlightRowViewHolder, label);
    }

    @Override
    protected void setupLabelRowMenu(final Label label, final LabelViewHolder labelViewHolder, final boolean isLabelSharingAvailable) {
        ActionMenuView menuView = labelViewHolder.menuView;
        Menu actionMenu = menuView.getMenu();
        // Clearing before inflating keeps a recycled row from accumulating duplicate items on each
        // bind.
        actionMenu.clear();
        SupportMenuInflater inflater = new SupportMenuInflater(getStyledContext());
        inflater.inflate(R.menu.menu_highlights_cardview, actionMenu);

        // peekMenu can return null; in that case no visibility subscription or item callback is
        // attached.
        MenuBuilder menuBuilder = menuView.peekMenu();

        if (menuBuilder != null) {

            final MenuItem montagePlayItem = menuBuilder.findItem(R.id.menuid_highlights_play_montage);

            // The subscription goes into the adapter's composite disposable so it can be disposed
            // with the others; emitted booleans toggle the play-montage item, and errors are only
            // logged.
            getCompositeDisposable().add(
                    montageEnabled
                            .takeUntil(b -> montagePlayItem == null)
                            .subscribe(
                                    b -> montagePlayItem.setVisible(b),
                                    t -> {
                                        Log.error(TAG_LOG, "error changing visibility of montage feature", t);
                                    }
                            )
            );

            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(final MenuBuilder menu, final MenuItem item) {
                    // Handled items return true to stop propagation; unknown ids fall to default
                    // and return false.
                    boolean stopPropagation = true;
                    int itemId = item.getItemId();
                    switch (itemId) {
                        case R.id.menuid_highlights_play_montage:
                            // Each network action first checks connectivity; when offline the
                            // display manager shows a message and the action is skipped.
                            if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                                getLabelsViewController().playLabelMontage(label);
                            }
                            break;
                        case R.id.menuid_highlights_share:
                            if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                                getLabelsViewController().handleShareAction(label);
                            }
                            break;
                        case R.id.menuid_highlights_get_link:
                            if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                                getLabelsViewController().handleGetLinkAction(label);
                            }
                            break;
                        case R.id.menuid_highlights_add_to_album:
                            if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                                getLabelsViewController().handleSaveAction(label);
                            }
                            break;
                        case R.id.menuid_highlights_discard:
                            // Discard needs no connection check and removes the label with an undo
                            // option on the container screen.
                            HighlightsViewController.removeLabelWithUndoOption(label, containerScreen);
                            break;
                        default:
                            stopPropagation = false;
                    }
                    return stopPropagation;
                }

                @Override
                public void onMenuModeChange(final MenuBuilder menu) {
                }
            });
        }
    }

    @NonNull
    private DetailedLabelViewHolder makeViewHolder(final ThumbnailView thumbnailView, final View view) {
        DetailedLabelViewHolder highlightRowViewHolder = new DetailedLabelViewHolder(view);

        highlightRowViewHolder.titleView = (TextView) view.findViewById(R.id.highlights_card_title);
        highlightRowViewHolder.coverView = thumbnailView;
        highlightRowViewHolder.menuView = (ActionMenuView) view.findViewById(R.id.highlights_menu);
        highlightRowViewHolder.itemsRangeDates = (TextView) view.findViewById(R.id.highlights_card_date);
        highlightRowViewHolder.countView = (TextView) view.findViewById(R.id.highlights_card_count);

        // Tagging the view lets code holding only the view get its holder back.
        view.setTag(highlightRowViewHolder);

        return highlightRowViewHolder;
    }

    @Override
    protected void setItemViewClickListener(final View view, final Label label) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Clicks are forwarded with the label captured at bind time, so rebinding replaces
                // the listener.
                getLabelsViewController().onLabelClick(label);
            }
        });
    }

    @Override
    protected BindLocalTask getBindLocalTask(final LabelViewHolder highlightRowViewHolder, final Label label, final ThumbnailView.BindToken token, final int position) {
        // The album bind task receives the holder's cover view, the label, the token and the
        // position.
        return new AlbumBindLocalTask(highlightRowViewHolder.coverView, label, token, position);
    }
}
