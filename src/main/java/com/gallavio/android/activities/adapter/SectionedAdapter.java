package com.gallavio.android.activities.adapter;

/**
 * A list adapter whose rows fall into sections (see {@link SectionItem}).
 */
public interface SectionedAdapter extends SectionItem {

    /**
     * @return the view type of the row at the position, as of {@link android.widget.Adapter}
     */
    int getItemViewType(int position);
}
