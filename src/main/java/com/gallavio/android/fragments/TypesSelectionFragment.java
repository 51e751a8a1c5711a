package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidTypeSelectionViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListItem;
import com.gallavio.client.controller.TypeSelectionViewController;
import com.gallavio.client.source.SourcePlugin;

import java.util.List;

/**
 * This fragment provides a list view where the user can pick among a list of source types
 */
public class TypesSelectionFragment extends BasicFragment {

    private static final String TAG_LOG = TypesSelectionFragment.class.getSimpleName();

    private TypeSelectionViewController typeSelectionViewController;
    private RecyclerView recyclerGridView;

    /**
     * Create the main view by inflating it from the layunscrollablelist.xml. Take a reference to
     * the recyclerview, create an adapter for it and set the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, so the caller's container adds the returned view.
        View mainView = inflater.inflate(R.layout.layunscrollablelist, container, false);

        recyclerGridView = (RecyclerView) mainView.findViewById(R.id.unscrollablelist_recyclerview);

        // Items are laid out in a single vertical column.
        recyclerGridView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        RecyclerView.Adapter adapter = createAdapter();
        recyclerGridView.setAdapter(adapter);

        return mainView;
    }

    /**
     * Create a list adapter for the views recyclerview. The list adapter will hold a list of
     * source types to be displayed as images and text.
     * @return list adapter instance
     */
    protected RecyclerView.Adapter createAdapter() {
        // The items depend on the plugin chosen through the fragment arguments, so the arguments
        // must be set before the view is created.
        List<ListItem> listItems =
            getController().getGraphicListItems(getSourcePlugin());
        return new SearchSuggestionsListAdapter(getContext(), listItems);
    }

    /**
     * Get a type selection view controller.
     * @return TypeSelectionViewController
     */
    private TypeSelectionViewController getController() {
        // Created lazily on first use and then reused for the life of the fragment.
        if (typeSelectionViewController == null) {
            typeSelectionViewController = new AndroidTypeSelectionViewController();
        }
        return typeSelectionViewController;
    }

    /**
     * Get the source plugin whose id was passed in the fragment arguments.
     * @return SourcePlugin
     */
    protected SourcePlugin getSourcePlugin() {
        // Requires arguments to be set. If the key is absent, getInt yields 0.
        int sourcePluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sourcePluginId);
    }

    /**
     * A view holder for graphic list items.
     */
    public static class GraphicListItemViewHolder extends RecyclerView.ViewHolder {

        public GraphicListItemViewHolder(View v) {
            super(v);
        }
    }

}
