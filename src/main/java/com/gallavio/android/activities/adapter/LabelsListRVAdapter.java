/*
 * Lists labels as rows of a single view type. onCreateViewHolder asks a thumbnail factory, chosen
 * by the source plugin's label cover media type, for a cover view and places it inside the
 * inflated row layout. onBindViewHolder reads the label from the inherited mCursor without moving
 * it, fills the name and count texts, and optionally sets up the row menu. It then hands cover
 * loading to a bind task tied to a token for the label id. Remote cover loading uses the base
 * class's BindRemoteLabelCoverForRemoteItem.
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
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.util.AndroidDataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An adapter for album lists
 */
public class LabelsListRVAdapter extends LabelsRVAdapter<LabelsListRVAdapter.LabelListViewHolder>  {

    /**
     * Static and filled once in the static block, so every instance reports the same single view
     * type.
     */
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();

    private static final String ALBUM_VIEW_TYPE_STRING = "label_list_view";
    private static final int ALBUM_VIEW_TYPE = 94;

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(ALBUM_VIEW_TYPE_STRING, ALBUM_VIEW_TYPE);
    }

    
    protected boolean isLabelSharingAvailable;
    /**
     * The initial true is replaced by whatever the constructors pass. The four-argument
     * constructor passes true.
     */
    protected boolean withMenu = true;
    
    public LabelsListRVAdapter(Screen containerScreen, LabelsViewController labelsViewController, SourcePlugin sourcePlugin,
                               boolean isLabelSharingAvailable, boolean withMenu) {
        super(sourcePlugin, containerScreen, labelsViewController);
        this.isLabelSharingAvailable = isLabelSharingAvailable;
        this.withMenu = withMenu;
    }

    public LabelsListRVAdapter(Screen containerScreen, LabelsViewController labelsViewController,
                               SourcePlugin sourcePlugin, boolean isLabelSharingAvailable) {
        this(containerScreen, labelsViewController, sourcePlugin, isLabelSharingAvailable, true);
    }

    @Override
    public int getItemViewType(int position) {
        return ALBUM_VIEW_TYPE;
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public LabelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The factory depends on the plugin's label cover media type, so different sources can put
        // different thumbnail views in the same row layout.
        ThumbnailViewFactory factory = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType());
        ThumbnailView tv = factory.createLabelThumbnailView();

        View tvv = (View)tv.getThumbnailView();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel,
                parent, false);

        LinearLayout coverContainer = v.findViewById(R.id.rowlabel_cover);
        // Clears whatever the row layout placed in the cover container, so only the new thumbnail
        // view remains.
        coverContainer.removeAllViews();
        coverContainer.addView(tvv);

        return makeViewHolder(tv, v);
    }

    @NonNull
    private LabelListViewHolder makeViewHolder(ThumbnailView tv, View v) {
        LabelListViewHolder viewHolder = new LabelListViewHolder(v);
        viewHolder.titleView = v.findViewById(R.id.rowlabel_lbldescription);
        viewHolder.countView = v.findViewById(R.id.rowlabel_lblcount);
        viewHolder.coverView = tv;
        viewHolder.menuView = v.findViewById(R.id.rowlabel_menu);    

        v.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LabelListViewHolder holder, int position) {
        // The label is taken from the current cursor row; this method does not use position to
        // move the cursor.
        Label label = AndroidDataUtils.parseLabel(mCursor);

        holder.titleView.setText(label.getName());
        holder.countView.setText(labelsViewController.getCounterText(label));
        
        if (withMenu) {
            setupLabelRowMenu(label, holder, isLabelSharingAvailable);
        }

        // The token is taken for this label's id and passed to the bind task together with the
        // cover view.
        ThumbnailView.BindToken token = holder.coverView.getBindToken(label.getId());

        BindLocalTask task = getBindLocalTask(holder, label, token, position);
        // Per its name, this stops any task already running for the holder before starting this
        // one, since a recycled holder may still be loading an earlier label's cover.
        abortExistingAndExecuteThisTask(task);

        // The listener captures the label parsed during this bind, so a click reports the label
        // shown at that moment.
        holder.itemView.setOnClickListener(v -> labelsViewController.onLabelClick(label));
    }

    private LabelsRVAdapter<LabelsListRVAdapter.LabelListViewHolder>.BindLocalTask getBindLocalTask(LabelViewHolder holder, Label label, ThumbnailView.BindToken token, int position) {
        return new LabelsRVAdapter.AlbumBindLocalTask(holder.coverView, label, token, position);
    }

    @Override
    protected Runnable getNewBindRemoteLabelCoverTask(Label label, ThumbnailView thumbnailView, ThumbnailView.BindToken token) {
        // The cast requires the cover view to be an AndroidThumbnailView; any other ThumbnailView
        // throws ClassCastException here.
        return new LabelsRVAdapter.BindRemoteLabelCoverForRemoteItem(label, (AndroidThumbnailView) thumbnailView, token);
    }

    /**
     * Adds the count text view, which makeViewHolder fills from rowlabel_lblcount.
     */
    public static class LabelListViewHolder extends LabelViewHolder {
        TextView countView;

        public LabelListViewHolder(View itemView) {
            super(itemView);
        }

    }
}
