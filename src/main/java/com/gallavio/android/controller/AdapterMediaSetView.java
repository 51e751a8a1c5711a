/*
 * Presents a RecyclerView adapter as a MediaSetView: each position maps to the adapter's item id,
 * and the count is its item count.
 */
package com.gallavio.android.controller;

import android.support.v7.widget.RecyclerView;

import com.gallavio.client.source.MediaSetView;

public class AdapterMediaSetView implements MediaSetView {
    private final RecyclerView.Adapter adapter;

    public AdapterMediaSetView(RecyclerView.Adapter dataAdapter) {
        this.adapter = dataAdapter;
    }

    @Override
    public Long getItemAt(int i) {
        // The long item id is autoboxed to Long.
        return adapter.getItemId(i);
    }

    @Override
    public int getCount() {
        return adapter.getItemCount();
    }
}
