/*
 * Extends the label holder with item-count and date-range text views, which the adapter assigns
 * after construction; the shared-label setter only defers to the parent.
 */
package com.gallavio.android.activities.adapter;

import android.view.View;
import android.widget.TextView;

public class DetailedLabelViewHolder extends LabelViewHolder {
    public TextView countView;
    public TextView itemsRangeDates;

    public DetailedLabelViewHolder(View view) {
        super(view);
    }

    @Override
    public void setIsSharedLabel(boolean isSharedLabel){
        super.setIsSharedLabel(isSharedLabel);
    }
}
