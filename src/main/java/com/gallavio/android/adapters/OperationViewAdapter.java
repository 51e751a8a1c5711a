package com.gallavio.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.view.OperationView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OperationsController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailFactoryProvider;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Tuple;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies at most one RecyclerView row, an OperationView driven by an OperationsController,
 * inside MultipleRVAdapterWrapper. The constructor subscribes to the controller's visibility and
 * view-status streams. Each combined emission sets visible and notifies a data change, so the item
 * count switches between 0 and 1. The adapter also acts as the controller's
 * ThumbnailFactoryProvider, choosing a thumbnail factory per item from its media-type plugin. The
 * subscription lives in garbage and is disposed when the adapter is detached from its
 * RecyclerView.
 */
public class OperationViewAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter implements ThumbnailFactoryProvider {

    private final static String OPERATION_VIEW_TYPE_STRING = "operation_viewType";
    /**
     * The only view type this adapter reports, returned for every position and paired with the
     * string key in VIEW_TYPE_MAP.
     */
    public final static int OPERATION_VIEW_TYPE = 133;
    private final static String TAG_LOG = OperationViewAdapter.class.getSimpleName();
    /**
     * A per-instance map, filled in the constructor, unlike the static map in the feature-hint
     * adapter.
     */
    private final Map<String, Integer> VIEW_TYPE_MAP = new HashMap<>();

    private final CompositeDisposable garbage = new CompositeDisposable();

    /**
     * Field initializers run before the constructor body, so the controller exists when the
     * constructor subscribes to its streams. It receives this adapter as its thumbnail provider.
     */
    OperationsController operationsController = OperationsController.createNewInstance(Controller.getInstance(), this);

    private final Screen screen;

    /**
     * Starts true, so the count is 1 until the first emission arrives, which the startWith values
     * make false.
     */
    private boolean visible = true;

    private class OperationViewHolder extends RecyclerView.ViewHolder {
        public OperationViewHolder(OperationView operationView) {
            super(operationView);
        }
    }

    public OperationViewAdapter(Screen screen) {
        super();
        this.screen = screen;
        VIEW_TYPE_MAP.put(OPERATION_VIEW_TYPE_STRING, OPERATION_VIEW_TYPE);

        // Both streams start with a value, so combineLatest emits at once: (false, Normal) gives
        // visible false and 0 items. The combiner keeps only visibility, yet a view-status change
        // still emits. Each such emission calls notifyDataSetChanged, which rebinds the row and
        // refreshes the operation state.
        garbage.add(Observable.combineLatest(
                operationsController.getVisbility().startWith(false).distinctUntilChanged(),
                operationsController.getViewStatus().startWith(OperationsController.ViewStatus.Normal).distinctUntilChanged(),
                (isVisible, viewStatus) -> isVisible
        ).subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(isVisible -> {
             visible = isVisible;
             notifyDataSetChanged();
         }));
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Built in code from the parent's context rather than inflated from a layout.
        OperationView operationView = new OperationView(parent.getContext());
        RecyclerView.ViewHolder holder = new OperationViewHolder(operationView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OperationView operationView = (OperationView) holder.itemView;
        // The bound view is attached to the controller before the operation state is refreshed.
        operationsController.attach(operationView);
        operationsController.updateOperationState();
        operationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        return OPERATION_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // When visible is false the adapter reports no rows, so the operation view disappears from
        // the list entirely.
        return visible ? 1 : 0;
    }

    @Override
    public ThumbnailViewFactory getThumbnailFactory(Tuple item) {
        // Creates a new factory on each call, from the plugin matched to the item's media type,
        // bound to this adapter's screen.
        return MediaTypePluginManager.getMediaTypePluginForItem(item).createThumbnailViewFactory(screen);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // A disposed CompositeDisposable stays disposed, so if the adapter is attached again the
        // visibility subscription is not restored.
        if (!garbage.isDisposed()) {
            garbage.dispose();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
