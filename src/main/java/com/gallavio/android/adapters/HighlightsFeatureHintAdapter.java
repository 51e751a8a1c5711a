/*
 * Renders a list of feature hints as RecyclerView rows, each showing a title, description, image
 * and button, plugged into MultipleRVAdapterWrapper as a view-type-mapped adapter. Every row uses
 * one layout and one view type, and a static map pairs that type with a string key.
 * onCreateViewHolder inflates the row and caches its child views in a holder, and onBindViewHolder
 * copies one FeatureHint into them. Tapping either the whole row or its button runs that hint's
 * action.
 */
package com.gallavio.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.androidsync.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighlightsFeatureHintAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter {

    /**
     * Built once in the static block and shared by every instance; getViewTypeMap wraps this same
     * map on each call.
     */
    private final static Map<String, Integer> VIEW_TYPE_MAP = new HashMap<>();
    private final static String FEATURE_HINT_VIEW_TYPE_STRING = "featureHint_viewType";
    /**
     * The only view type this adapter reports. getItemViewType returns it for every position, and
     * it must stay paired with the string key in VIEW_TYPE_MAP.
     */
    private final static Integer FEATURE_HINT_VIEW_TYPE = 99823;

    static {
        VIEW_TYPE_MAP.put(FEATURE_HINT_VIEW_TYPE_STRING, FEATURE_HINT_VIEW_TYPE);
    }

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read the list's current
     * size and items on every call.
     */
    private final List<FeatureHint> items;

    public HighlightsFeatureHintAdapter(List<FeatureHint> items) {
        this.items = items;
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        // One, because every row shares the single feature-hint layout.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        RecyclerView.ViewHolder vh;

        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        v = inflater.inflate(R.layout.lay_highlights_feature_hint,
                parent, false);
        // The holder looks up the four child views once, so binding does not search the view tree
        // again.
        vh = new HighlightsFeatureHintViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        HighlightsFeatureHintViewHolder viewHolder = (HighlightsFeatureHintViewHolder) holder;

        // position must lie in 0..size-1, or List.get throws.
        final FeatureHint hint = items.get(position);
        // The row and its button run the same action. A null action is only noticed at click time,
        // when run() throws a NullPointerException.
        viewHolder.itemView.setOnClickListener(v -> hint.getAction().run());
        viewHolder.btn.setText(hint.getButtonText());
        viewHolder.btn.setOnClickListener(v -> hint.getAction().run());
        viewHolder.description.setText(hint.getDescription());
        viewHolder.title.setText(hint.getTitle());
        // imageID is used as a drawable resource id.
        viewHolder.img.setImageResource(hint.getImageID());
    }

    @Override
    public int getItemViewType(int position) {
        return FEATURE_HINT_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class HighlightsFeatureHintViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;
        TextView btn;
        ImageView img;

        public HighlightsFeatureHintViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.txt_feature_hint_title);
            description = (TextView) v.findViewById(R.id.txt_feature_hint_description);
            btn = (TextView) v.findViewById(R.id.btn_feature_hint_enable);
            img = (ImageView) v.findViewById(R.id.img_feature_hint_img);
        }
    }

    /**
     * All fields except the action can be changed through setters, but a row shows a new value
     * only after it is bound again.
     */
    public static class FeatureHint {
        private int imageID;
        private String title;
        private String description;
        public String buttonText;
        private final Runnable action;

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public FeatureHint(int imageID, String title, String text, String buttonText, Runnable onClickAction) {
            this.imageID = imageID;
            this.title = title;
            this.description = text;
            this.buttonText = buttonText;
            this.action = onClickAction;
        }

        public int getImageID() {
            return imageID;
        }

        public void setImageID(int imageID) {
            this.imageID = imageID;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Runnable getAction() {
            return action;
        }
    }
}
