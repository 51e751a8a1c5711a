/*
 * Shows albums as a vertical list with dividers, using origins DEFAULT and SHARED. It reuses the
 * LabelsFragment flow but swaps in a collaborative controller and adapter. The static factory puts
 * the setup into the fragment's arguments.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.gallavio.android.activities.adapter.CollaborativeLabelsRVAdapter;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.source.media.gallery.ListDividerItemDecoration;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.CollaborativeLabelsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.Screen;

public class CollaborativeLabelsFragment extends LabelsFragment {

    public static CollaborativeLabelsFragment getNewInstance() {
        Bundle params = new Bundle();
        // Each key is set here because the factory is the intended way to build this fragment; a
        // bare constructor leaves the arguments unset.
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        String[] labelArgValues = new String[] {Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()};
        params.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", labelArgValues);
        params.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        params.putString("EXTRA_LAYOUT_TYPE", "LIST");
        // This stores the dimension's resource id, not a pixel size.
        params.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", R.dimen.common_preview_pixel_width);
        CollaborativeLabelsFragment collaborativeLabelsFragment = new CollaborativeLabelsFragment();
        collaborativeLabelsFragment.setArguments(params);
        return collaborativeLabelsFragment;
    }

    @Override
    @NonNull
    protected LabelsViewController createLabelsViewController() {
        // The container screen is cast to Screen here, so the host activity must implement Screen;
        // "name" and true are passed unchanged to the factory method.
        CollaborativeLabelsViewController collaborativeController = CollaborativeLabelsViewController.getNewDefaultInstance(this, (Screen) getContainerUiScreen(), "name", true);
        collaborativeController.setEmptyAndLoadingViewResourceId(R.drawable.search_nocontent_shared);
        return collaborativeController;
    }

    /**
     * Left empty, so this fragment adds nothing to the options menu; onPrepareOptionsMenu below is
     * empty as well.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }


    @Override
    protected void setupRecyclerView(View parent) {
        // The superclass setup runs first; a divider is then added, and the layout manager is
        // replaced with a vertical LinearLayoutManager.
        super.setupRecyclerView(parent);

        ListDividerItemDecoration  listDividerItemDecoration = new ListDividerItemDecoration(getActivity());
        labelsRecyclerView.addItemDecoration(listDividerItemDecoration);

        labelsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected LabelsRVAdapter createAdapter() {
        // The adapter receives the container screen and whatever labelsViewController holds at the
        // time of this call.
        CollaborativeLabelsRVAdapter adapter = new CollaborativeLabelsRVAdapter(((Screen) getContainerUiScreen()), labelsViewController);
        return adapter;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
