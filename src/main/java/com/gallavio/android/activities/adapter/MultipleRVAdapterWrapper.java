/*
 * Concatenates several ViewTypeMappedAdapters into one RecyclerView adapter and shows the items of
 * each active child one after another, in the order the children were added. A position is routed
 * by walking the active children and subtracting each child's item count until the position falls
 * inside one. Holder creation is routed instead by finding the child whose ViewTypeMap holds the
 * requested view type. The Adapters helper keeps each child's active flag, a map from ViewTypeMap
 * to state, and a cached list of active children that is rebuilt after any add or activation
 * change.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipleRVAdapterWrapper extends RecyclerView.Adapter implements SectionItem {

    private final Adapters adapters = new Adapters();

    public MultipleRVAdapterWrapper() {
        // Ids come from getItemId, which forwards to the child that owns the position, so ids must
        // be unique across children for stable ids to hold.
        setHasStableIds(true);
    }

    /**
     * Adds the adapter as active.
     */
    public void addAdapter(ViewTypeMappedAdapter adapter) {
        adapters.add(adapter);
        // Each child gets its own observer, so a full refresh of that child refreshes the whole
        // wrapper.
        adapter.registerAdapterDataObserver(new DataSetObserverWrapper());
    }

    public void addAdapter(ViewTypeMappedAdapter adapter, boolean active) {
        addAdapter(adapter);
        // The child was already added as active, so this only changes its flag. Unlike setActive,
        // it sends no change notification.
        adapters.setActive(adapter, active);
    }

    public void setActive(ViewTypeMappedAdapter adapter, boolean isActive) {
        adapters.setActive(adapter, isActive);
        // Toggling one child shifts the positions of every later child, so the whole data set is
        // reported as changed.
        notifyDataSetChanged();
    }

    public boolean isActive(ViewTypeMappedAdapter adapter) {
        return adapters.isActive(adapter);
    }

    private List<ViewTypeMappedAdapter> getAdapters() {
        return adapters.getAdapters();
    }

    @Override
    public int getItemCount() {
        // Only active children are counted. Inactive ones take up no positions.
        int result = 0;
        for (RecyclerView.Adapter adapter : getAdapters()) {
            result += adapter.getItemCount();
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;

        // The child is chosen by view type, not by position. HashMap iteration is unordered, so if
        // two active children share a view type, either one may build the holder.
        for (Map.Entry<ViewTypeMap, AdapterState> typeViewEntry : adapters.getTypeViewStateMap().entrySet()) {
            if (typeViewEntry.getKey().containsViewType(viewType)) {
                AdapterState adapterState = typeViewEntry.getValue();
                if (adapterState.isActive) {
                    result = adapterState.adapter.onCreateViewHolder(parent, viewType);
                    break;
                }
            }
        }

        // If no active child claims the view type, notifyIssue throws, so this method never
        // returns null.
        if (result == null) {
            notifyIssue(viewType);
        }

        return result;
    }

    private void notifyIssue(int viewType) {
        // The message lists the media-type keys of every registered map and, separately, those of
        // the active ones.
        String lookingFor = "Looking for viewType: " + viewType;
        String supported = "Active View Types: ";
        String toString = "Supported View Types: ";
        for (Map.Entry<ViewTypeMap, AdapterState> typeViewEntry : adapters.getTypeViewStateMap().entrySet()) {
            toString += computeKeysRepresentation(typeViewEntry.getKey()) + ",";
            if (typeViewEntry.getValue().isActive) {
                supported += computeKeysRepresentation(typeViewEntry.getKey()) + ",";
            }
        }
        throw new RuntimeException(lookingFor + " " + toString + " " + supported);
    }

    private String computeKeysRepresentation(ViewTypeMap viewTypeMap) {
        return viewTypeMap.mTypeMap.keySet().toString();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Every child is told about attachment, active or not. The mosaic child needs the
        // RecyclerView to size its cells.
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            adapterState.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            adapterState.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        int result = 0;
        // With active children of 3 and 5 items, position 4 skips the first child (4 - 3 = 1) and
        // asks the second for position 1. A position past the total falls through and yields 0.
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            if (adapterState.isActive) {
                int itemCount = adapterState.adapter.getItemCount();
                if (position < itemCount) {
                    result = adapterState.adapter.getItemViewType(position);
                    break;
                } else {
                    position -= itemCount;
                }
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Same walk as getItemViewType: the child receives its local position, and a position past
        // the end binds nothing.
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            if (adapterState.isActive) {
                int itemCount = adapterState.adapter.getItemCount();
                if (position < itemCount) {
                    adapterState.adapter.onBindViewHolder(holder, position);
                    break;
                } else {
                    position -= itemCount;
                }
            }
        }
    }

    public void setSpanCount(int spanCount) {
        // Only mosaic children take a span count. Others are left alone, and no refresh is
        // triggered here.
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            if (adapterState.adapter instanceof MosaicMediaMetadataRVAdapter) {
                ((MosaicMediaMetadataRVAdapter)adapterState.adapter).setSpanCount(spanCount);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        long result = -1;
        for (RecyclerView.Adapter adapter : getAdapters()) {
            int itemCount = adapter.getItemCount();
            // Children with no items are skipped, and a negative position skips every child, so
            // the result stays -1.
            if (position < 0 || itemCount <= 0) continue;

            if (position < itemCount) {
                result = adapter.getItemId(position);
                break;
            } else {
                position -= itemCount;
            }
        }
        return result;
    }

    @Override
    public Section getItemSection(int position) {
        Section result = null;
        for (RecyclerView.Adapter adapter : getAdapters()) {
            int itemCount = adapter.getItemCount();
            if(position < 0 || itemCount <= 0) continue;

            if (position < itemCount) {
                // A child that does not implement SectionItem yields a null section, and so does a
                // position past the total.
                if (adapter instanceof SectionItem) {
                    result = ((SectionItem)adapter).getItemSection(position);
                }
                break;
            } else {
                position -= itemCount;
            }
        }
        return result;
    }

    /**
     * Maps media-type names to view-type ids. It does not override equals or hashCode, so as a map
     * key it is matched by identity.
     */
    public static class ViewTypeMap {
        private final Map<String, Integer> mTypeMap;

        public ViewTypeMap(Map<String, Integer> typeMap) {
            mTypeMap = typeMap;
        }

        public boolean containsViewType(int viewType) {
            for (Map.Entry<String, Integer> typeEntry : mTypeMap.entrySet()) {
                // The Integer value is unboxed for comparison with the int view type.
                if (typeEntry.getValue() == viewType) {
                    return true;
                }
            }
            return false;
        }

        public boolean containsMediaType(String mediaType) {
            for (Map.Entry<String, Integer> typeEntry : mTypeMap.entrySet()) {
                if (typeEntry.getKey().equals(mediaType)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static abstract class ViewTypeMappedAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {

        public abstract ViewTypeMap getViewTypeMap();

        public abstract int getViewTypeCount();

        @Override
        public abstract int getItemViewType(int position);
    }

    private class DataSetObserverWrapper extends RecyclerView.AdapterDataObserver {

        /**
         * Only this callback is overridden, so range notifications from a child are not passed on.
         */
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    }

    private static class AdapterState {
        private final ViewTypeMappedAdapter adapter;
        private boolean isActive;

        AdapterState(ViewTypeMappedAdapter adapter, boolean isActive) {
            this.adapter = adapter;
            this.isActive = isActive;
        }
    }


    private static class Adapters {
        private final ArrayList<AdapterState> adaptersStateList = new ArrayList<>();
        private final Map<ViewTypeMap, AdapterState> mTypeViewStateMap = new HashMap<>();

        /**
         * Cache of active children in add order. It is set to null whenever state changes and
         * rebuilt lazily by getAdapters.
         */
        private ArrayList<ViewTypeMappedAdapter> active;

        private void add(ViewTypeMappedAdapter adapter) {
            // New adapters start active. The map entry and the list entry share one state object,
            // so a flag change is seen through both.
            AdapterState adapterState = new AdapterState(adapter, true);
            // A second adapter returning the same ViewTypeMap instance replaces the earlier
            // adapter's map entry.
            mTypeViewStateMap.put(adapter.getViewTypeMap(), adapterState);
            adaptersStateList.add(adapterState);
            active = null;
        }

        private void setActive(RecyclerView.Adapter adapter, boolean isActive) {
            for (AdapterState adapterState : adaptersStateList) {
                // Matched with equals, and only the first match is changed.
                if (adapterState.adapter.equals(adapter)) {
                    adapterState.isActive = isActive;
                    active = null;
                    break;
                }
            }
        }

        private boolean isActive(RecyclerView.Adapter adapter) {
            for (AdapterState adapterState : adaptersStateList) {
                if (adapterState.adapter.equals(adapter)) {
                    return adapterState.isActive;
                }
            }
            // An adapter that was never added reports inactive.
            return false;
        }

        private List<ViewTypeMappedAdapter> getAdapters() {
            if (active == null) {
                active = new ArrayList<>();
                for (AdapterState adapterState : adaptersStateList) {
                    if (adapterState.isActive) {
                        active.add(adapterState.adapter);
                    }
                }
            }
            return active;
        }

        private List<AdapterState> getAdaptersStateList() {
            return adaptersStateList;
        }

        public Map<ViewTypeMap, AdapterState> getTypeViewStateMap() {
            return mTypeViewStateMap;
        }
    }
}
