/*
 * Pager adapter for items viewed inside a label. It builds each page the same way as
 * MediaItemStatePagerAdapter, then marks the fragment's arguments with the label's id when a label
 * was given.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;

public class LabelItemStatePagerAdapter extends MediaItemStatePagerAdapter {

    private Label label;

    public LabelItemStatePagerAdapter(Context c, FragmentManager m, Cursor cursor, RefreshablePlugin refreshablePlugin, Label label) {
        super(c, m, cursor, refreshablePlugin);
        this.label = label;
    }

    @Override
    public SourceHolderFragment getItem(Context context, Cursor cursor) {
        SourceHolderFragment fragment = super.getItem(context, cursor);
        // A null label leaves the fragment unmarked. getArguments is not null here because the
        // parent sets the bundle before returning the fragment.
        if (label != null) {
            fragment.getArguments().putBoolean("itemBelongToLabel", true);
            fragment.getArguments().putLong("labelId", label.getId());
        }

        return fragment;
    }
}
