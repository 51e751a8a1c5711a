/*
 * Supplies the rows of a RecyclerView from a fixed list of entries, each pairing an icon resource,
 * a text and a click listener. onCreateViewHolder inflates one row layout per holder, and the
 * holder looks up the icon and text views once so later binds reuse them. onBindViewHolder then
 * copies the three values of the entry at the given position into that holder. The adapter only
 * reads the list, through a read-only view taken at construction.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter used to provide the item to be inserted in the configuration page
 */
public class ConfigurationPageEntryAdapter
    extends RecyclerView.Adapter<ConfigurationPageEntryAdapter.ConfigurationPageViewHolder> {

    /**
     * Read-only view over the caller's list: the adapter cannot change it, but changes the caller
     * makes to the backing list still show through, so getItemCount and binding follow them.
     */
    private final List<ConfigurationPageEntry> mPageEntries;

    public ConfigurationPageEntryAdapter(List<ConfigurationPageEntry> pageEntries) {
        mPageEntries = Collections.unmodifiableList(pageEntries);
    }

    @Override
    public ConfigurationPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the layout's own root parameters are dropped; the explicit
        // full-width, wrap-height parameters below replace them.
        View inflatedEntryView = View.inflate(parent.getContext(), R.layout.lay_configuration_page_entry, null);
        inflatedEntryView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ConfigurationPageEntryAdapter.ConfigurationPageViewHolder(inflatedEntryView);
    }

    @Override
    public void onBindViewHolder(ConfigurationPageViewHolder holder, int position) {
        // Every bind sets the icon, text and listener, so a recycled holder never keeps the
        // previous entry's values.
        ConfigurationPageEntry currentEntry = mPageEntries.get(position);
        holder.setIconResource(currentEntry.getIconId());
        holder.setText(currentEntry.getText());
        holder.setOnClickListener(currentEntry.getViewClickListener());
    }

    @Override
    public int getItemCount() {
        return mPageEntries.size();
    }

    /**
     * The ViewHolder used by the adapter
     */
    public static class ConfigurationPageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mIconView;
        private final TextView mTextView;

        public ConfigurationPageViewHolder(View itemView) {
            super(itemView);
            mIconView = itemView.findViewById(R.id.configuration_page_entry_icon);
            mTextView = itemView.findViewById(R.id.configuration_page_entry_text);
        }

        public void setIconResource(int resource) {
            mIconView.setImageResource(resource);
            mIconView.invalidate();
        }

        public void setText(String textToSet) {
            mTextView.setText(textToSet);
        }

        public void setOnClickListener(View.OnClickListener newListener) {
            // Set on the whole row view, so a tap anywhere in the row triggers the entry's
            // listener.
            itemView.setOnClickListener(newListener);
        }

    }

    /**
     *  This class represents the items shown in the configuration page
     */
    public static class ConfigurationPageEntry {
        /**
         * Holds a drawable resource id passed straight to ImageView.setImageResource.
         */
        private final int mIconId;
        private final String mText;
        private final View.OnClickListener mViewClickListener;

        public ConfigurationPageEntry(int iconId, String text, View.OnClickListener viewClickListener) {
            mIconId = iconId;
            mText = text;
            mViewClickListener = viewClickListener;
        }

        public int getIconId() {
            return mIconId;
        }

        public String getText() {
            return mText;
        }

        public View.OnClickListener getViewClickListener() {
            return mViewClickListener;
        }

    }
}
