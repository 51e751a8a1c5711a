/*
 * Holds the views of one label row, the id of the bound label and whether that label is shared.
 * The constructor looks nothing up, so titleView, coverView and menuView must be assigned by
 * whoever creates the holder.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallavio.client.ui.view.ThumbnailView;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public ThumbnailView coverView;
    public ActionMenuView menuView; 

    public long labelId; 

    private boolean isSharedLabel = false;

    public LabelViewHolder(View itemView) {
        super(itemView);
    }

    public void setIsSharedLabel(boolean isSharedLabel) {
        this.isSharedLabel = isSharedLabel;
    }

    public boolean isSharedLabel() {
        return isSharedLabel;
    }
}
