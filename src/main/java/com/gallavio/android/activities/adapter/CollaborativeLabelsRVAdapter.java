/*
 * Lists collaborative labels from a cursor as rows with two view types: labels whose type is
 * "gallery" become album rows, and all others become set rows. getItemViewType picks the type for
 * a position. onCreateViewHolder builds a row whose cover thumbnail comes from the gallery or
 * files source plugin for that type. onBindViewHolder fills the title, count and menu, then hands
 * the cover bind to the inherited task machinery. The static map from type name to view type is
 * shared by getViewTypeMap, getViewTypeCount and the type checks.
 */
package com.gallavio.android.activities.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.platform.util.AndroidDataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Intended for display collaborative labels using {@link AndroidThumbnailView}
 */
public class CollaborativeLabelsRVAdapter extends LabelsRVAdapter<CollaborativeLabelsRVAdapter.LabelListViewHolder> {

    private static String LABEL_VIEW_TYPE_ALBUM = "label_album";
    private static String LABEL_VIEW_TYPE_SET = "label_set";

    private static final int ALBUM_VIEW_TYPE = 1;
    private static final int SET_VIEW_TYPE = 2;

    /**
     * Holds exactly two entries, so getViewTypeCount returns 2.
     */
    private static final Map<String, Integer> LABELS_TO_VIEW_TYPE_MAP = new HashMap<>();
    static {
        LABELS_TO_VIEW_TYPE_MAP.put(LABEL_VIEW_TYPE_ALBUM, ALBUM_VIEW_TYPE);
        LABELS_TO_VIEW_TYPE_MAP.put(LABEL_VIEW_TYPE_SET, SET_VIEW_TYPE);
    }

    private Controller controller;

    public CollaborativeLabelsRVAdapter(Screen containerScreen, LabelsViewController labelsViewController) {
        super(null, containerScreen, labelsViewController);
        this.controller = Controller.getInstance();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        // A new wrapper is built on each call around the same shared map.
        return new MultipleRVAdapterWrapper.ViewTypeMap(LABELS_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return LABELS_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public LabelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SourcePlugin sourcePlugin;
        // source plugin ids: 2048 for albums, 256 for sets
        if (viewType == LABELS_TO_VIEW_TYPE_MAP.get(LABEL_VIEW_TYPE_ALBUM)) {
            sourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        } else {
            sourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);
        }
        ThumbnailViewFactoryProvider factoryProvider = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen);
        // The factory is chosen by the media type the plugin uses for label covers, so album and
        // set rows can get different cover views.
        ThumbnailViewFactory factory = factoryProvider.getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType());
        ThumbnailView thumbnailView = factory.createCollaborativeLabelThumbnailView();
        View thumbnailViewView = (View) thumbnailView.getThumbnailView();

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel, parent, false);
        LinearLayout coverContainer = (LinearLayout) row.findViewById(R.id.rowlabel_cover);
        // Clears whatever the layout placed in the cover slot so the thumbnail is its only child.
        coverContainer.removeAllViews();
        coverContainer.addView(thumbnailViewView);

        return makeViewHolder(thumbnailView, row);
    }

    @Override
    public void onBindViewHolder(LabelListViewHolder holder, int position) {
        // Reads the label at the cursor's current row, so the cursor must already be at position
        // when this runs.
        Label label = AndroidDataUtils.parseLabel(mCursor);

        holder.titleView.setText(label.getName());
        holder.countView.setText(labelsViewController.getCounterText(label));
        setupLabelRowMenu(label, holder, true);
        // A bind token for the label id is passed to the task so it can be checked while the cover
        // bind runs.
        ThumbnailView.BindToken token = holder.coverView.getBindToken(label.getId());
        BindLocalTask bindLocalTask = getBindLocalTask(holder, label, token, position);
        abortExistingAndExecuteThisTask(bindLocalTask);

        // The listener captures this label, so a click reports the label bound here rather than
        // re-reading the cursor.
        holder.itemView.setOnClickListener(view -> {
            labelsViewController.onLabelClick(label);
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // Example: label type "gallery" gives view type 1 (album row, gallery plugin); any other
        // type, or null, gives 2 (set row, files plugin).
        return "gallery".equals(AndroidDataUtils.parseLabel(mCursor).getLabelType())
                ? LABELS_TO_VIEW_TYPE_MAP.get(LABEL_VIEW_TYPE_ALBUM)
                : LABELS_TO_VIEW_TYPE_MAP.get(LABEL_VIEW_TYPE_SET);
    }

    @NonNull
    private LabelListViewHolder makeViewHolder(ThumbnailView thumbnailView, View row) {
        LabelListViewHolder holder = new LabelListViewHolder(row);
        holder.titleView = (TextView) row.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = (TextView) row.findViewById(R.id.rowlabel_lblcount);
        holder.coverView = thumbnailView;
        holder.menuView = (ActionMenuView) row.findViewById(R.id.rowlabel_menu);
        row.setTag(holder);
        return holder;
    }

    protected BindLocalTask getBindLocalTask(LabelViewHolder holder, Label label, ThumbnailView.BindToken token, int itemIndex) {
        // Every label gets an album bind task, whatever its view type; itemIndex is the adapter
        // position.
        return new AlbumBindLocalTask(holder.coverView, label, token, itemIndex);
    }

    @Override
    protected Runnable getNewBindRemoteLabelCoverTask(Label label, ThumbnailView coverView, ThumbnailView.BindToken token) {
        // The cover view must be an AndroidThumbnailView, or the cast throws.
        return new BindRemoteLabelCoverForRemoteItem(label, (AndroidThumbnailView) coverView, token);
    }

    public static class LabelListViewHolder extends LabelViewHolder {

        TextView countView;

        public LabelListViewHolder(View row) {
            super(row);
        }
    }
}
