/*
 * Shows the source plugin's labels as square tiles, each with a cover thumbnail and its short
 * name, as one view type inside a MultipleRVAdapterWrapper. onCreateViewHolder builds a label
 * thumbnail from the factory for the plugin's cover media type and puts it into the inflated
 * layout's frame. onBindViewHolder parses the label from the inherited cursor, fills the title,
 * starts a bind task for the cover, and sends clicks and long clicks to the labels view
 * controller.
 */
package com.gallavio.android.activities.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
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
 * Adapter used to display a list of LabelViewHolder, where their thumbnail and name appear
 * as square items.
 */
public class SquareLabelRVAdapter extends LabelsRVAdapter<LabelViewHolder> {

    /**
     * The key and id are paired in PLUGIN_TO_VIEW_TYPE_MAP, and getItemViewType returns this id
     * for every position.
     */
    private static final String PLACE_VIEW_TYPE_STRING = "label_grid_view";
    private static final int PLACE_VIEW_TYPE = 56;

    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(PLACE_VIEW_TYPE_STRING, PLACE_VIEW_TYPE);
    }

    public SquareLabelRVAdapter(Screen containerScreen, LabelsViewController labelsViewController,
            SourcePlugin sourcePlugin) {
        super(sourcePlugin, containerScreen, labelsViewController);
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
    public int getItemViewType(int position) {
        return PLACE_VIEW_TYPE;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The factory depends on sourcePlugin.getLabelCoverMediaType(), so the cover view type
        // follows the plugin's media type.
        ThumbnailViewFactory thumbnailViewFactory = MediaTypePluginManager
                .createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType());

        ThumbnailView thumbnailView = thumbnailViewFactory.createLabelThumbnailView();

        // The thumbnail must be an Android View, and below a MediaBaseThumbnailView; otherwise
        // these casts throw ClassCastException.
        View thumbView = (View) thumbnailView.getThumbnailView();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vw_search_suggestion_thumb, parent, false);
        FrameLayout coverContainer = (FrameLayout) view.findViewById(R.id.suggestion_thumb_image);
        // Empties the frame so that the thumbnail added below is its only child.
        coverContainer.removeAllViews();

        ((MediaBaseThumbnailView) thumbView).setImageBackgroundColor(R.color.custom_accent);

        // MATCH_PARENT on both axes makes the thumbnail fill the square frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        coverContainer.addView(thumbView, params);

        return makeViewHolder(thumbnailView, view);
    }

    @NonNull
    private LabelViewHolder makeViewHolder(ThumbnailView thumbnailView, View view) {
        LabelViewHolder holder = new LabelViewHolder(view);
        holder.titleView = (TextView) view.findViewById(R.id.suggestion_thumb_text);
        holder.coverView = thumbnailView;

        // Lets code that holds only the item view get back to its holder.
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        final Label label = AndroidDataUtils.parseLabel(mCursor);
        holder.titleView.setText(label.getShortName());
        holder.labelId = label.getId();

        // The token is keyed on the label id and travels with the bind task.
        ThumbnailView.BindToken token = holder.coverView.getBindToken(label.getId());

        // The cover is loaded by the task built in getBindLocalTask and run through the inherited
        // abortExistingAndExecuteThisTask.
        abortExistingAndExecuteThisTask(getBindLocalTask(holder, label, token, position));

        // Listeners are set again on every bind so that they capture this bind's label rather than
        // one from a recycled holder.
        setItemViewClickListener(holder.itemView, label);
        setItemViewLongClickListener(holder.itemView, label);
    }

    private void setItemViewLongClickListener(View itemView, final Label label) {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The controller's return value tells Android whether the long click was consumed.
                return labelsViewController.onLabelLongClick(label);
            }
        });
    }

    protected void setItemViewClickListener(View view, final Label label) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                labelsViewController.onLabelClick(label);
            }
        });
    }

    /**
     * Protected, so a subclass can override it to supply a different BindLocalTask for the cover.
     */
    protected BindLocalTask getBindLocalTask(LabelViewHolder holder, Label label,
            ThumbnailView.BindToken token, int position) {
        return new BindLocalTask(holder.coverView, label, token, position);
    }
}
