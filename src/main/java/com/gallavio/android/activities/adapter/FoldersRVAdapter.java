/*
 * Shows folder rows from a table in a RecyclerView using a single view type. Each bind places the
 * shared cursor on the position, converts that row into a Tuple with the table's schema, and hands
 * the tuple to the folder binder. Creating and filling the views is left to the supplied factory
 * and binder.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import java.util.HashMap;
import java.util.Map;

/**
 * A RecyclerView adapter for showing folders.
 */
public class FoldersRVAdapter extends CursorRVAdapter<FoldersRVAdapter.FolderViewHolder> {

    /**
     * The sole view type; 21 differs from the numbers 11 to 14 used by FamilyRVAdapter.
     */
    private static final int FOLDER_VIEW_TYPE = 21;
    private static final String FOLDER_VIEW_TYPE_STRING = "folder_view";
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP;

    static {
        PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
        PLUGIN_TO_VIEW_TYPE_MAP.put(FOLDER_VIEW_TYPE_STRING, FOLDER_VIEW_TYPE);
    }

    /**
     * Read once at construction, then used by every bind to turn the current cursor row into a
     * Tuple.
     */
    private final TableSchema mTableSchema;

    private final FolderViewFactory mFolderViewFactory;
    private final FolderViewBinder mFolderViewBinder;

    public FoldersRVAdapter(FolderViewFactory folderViewFactory, FolderViewBinder folderViewBinder, Table folders) {
        super(null);
        mFolderViewFactory = folderViewFactory;
        mFolderViewBinder = folderViewBinder;
        mTableSchema = folders.getSchema();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because getItemViewType always reports FOLDER_VIEW_TYPE.
        return new FolderViewHolder(mFolderViewFactory.createFolderView());
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        // createTuple reads whichever row the cursor is on, so the cursor has to be moved to this
        // position first.
        mCursor.moveToPosition(position);
        Tuple item = CursorQueryResult.createTuple(mCursor, mTableSchema);
        mFolderViewBinder.bindFolderView(holder.getFolderView(), item);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return FOLDER_VIEW_TYPE;
    }

    /**
     * The item view is the FolderView itself. The cast at construction needs a FolderView that is
     * also a View, and getFolderView casts itemView back.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public FolderViewHolder(FolderView folderView) {
            super((View) folderView);
        }

        public FolderView getFolderView() {
            return (FolderView) itemView;
        }
    }
}
