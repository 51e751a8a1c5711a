/*
 * Fills a RecyclerView with suggestion rows from a list of ListItem. onCreateViewHolder inflates
 * the row layout into the holder type of TypesSelectionFragment, and onBindViewHolder takes the
 * title, icon and tap action from the item at the bound position.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ListItem;

import java.util.List;

/**
 * The rows of a search suggestion list (sources, devices, types): an icon and a title each, and a
 * tap runs the item's action.
 */
public class SearchSuggestionsListAdapter extends RecyclerView.Adapter<TypesSelectionFragment.GraphicListItemViewHolder> {

    private final Context context;
    /**
     * Kept as given, so getItemCount and onBindViewHolder read whatever the list holds at the time
     * they run.
     */
    private final List<? extends ListItem> items;

    public SearchSuggestionsListAdapter(Context context, List<? extends ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public TypesSelectionFragment.GraphicListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lay_search_suggestion_item, parent, false);
        return new TypesSelectionFragment.GraphicListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TypesSelectionFragment.GraphicListItemViewHolder holder, int position) {
        final ListItem item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.search_suggestion_item_title)).setText(item.getTitle());
        ImageView icon = (ImageView) holder.itemView.findViewById(R.id.search_suggestion_item_icon);
        // An icon id of 0 means the item has no icon; the drawable is cleared so a recycled row
        // does not keep the icon of the item it showed before.
        if (item.getIconId() != 0) {
            icon.setImageResource(item.getIconId());
        } else {
            icon.setImageDrawable(null);
        }
        // The listener is set again on every bind, replacing the one for the row's previous item;
        // an item with a null action makes the tap do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getAction() != null) {
                    item.getAction().run();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
