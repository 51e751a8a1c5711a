/*
 * Shows one item of a collection, picked by the collection id and position stored in the
 * fragment's arguments. It draws the item's image resource in a zoomable view, shows the item's
 * metadata in an info panel, and handles the item's menu actions. `setResource` may replace the
 * current resource with a suggested version and records a remote, neater version; `onViewCreated`
 * then fetches that version with `RemoteVersionUpdater` and redraws through `setResourceInternal`.
 * Metadata is loaded off the UI thread by `MetadataItemBindAsyncTask`, which calls back into
 * `showDetailsOnUiThread` to fill and toggle the panel. `getCollection` and `getPosition` read the
 * arguments again on each call.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemsDownloader;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.MetadataItemInfo;
import com.gallavio.client.collection.MetadataItemInfoFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.SerializedExecutor;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionItemPreviewFragment extends BasicFragment {

    public static final String RESOURCE = "RESOURCE";
    private static final String TAG_LOG = CollectionItemPreviewFragment.class.getSimpleName();

    /**
     * Keys in the arguments bundle, written by the builder methods below and read by getCollection
     * and getPosition.
     */
    private static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
    private static String EXTRA_PARAM_COLLECTION_POSITION = "EXTRA_PARAM_COLLECTION_POSITION";
    /**
     * Holds what drawBitmap can show: a Box whose content is an Integer image id, a String file
     * path, or a Bitmap; stays null until a resource is set.
     */
    private Object resource = null;
    /**
     * Recorded by setResource and fetched in onViewCreated by RemoteVersionUpdater.
     */
    private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;
    private ProgressBar progressBar;
    protected RemoteVersionUpdater remoteVersionUpdater;
    private GallavioSubsamplingScaleImageView zoomableImageView;
    protected View infoPanel;
    private MetadataItem metadataItem;
    private MetadataItemBindAsyncTask showDetailsAsyncTask;
    /**
     * Static, so every instance of this fragment shares it and the update tasks run one after
     * another.
     */
    private static SerializedExecutor serializedExecutor;

    static {
        // Created only on API 11 and later, the only case where onViewCreated calls
        // executeOnExecutor; on older devices it stays null and execute() is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new SerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public CollectionItemPreviewFragment() {

    }

    /**
     * Builder-style setter. ensureArguments reuses an existing bundle, so withCollectionId and
     * withPosition can be chained in either order without losing the other key. The Long is
     * unboxed, so it must not be null.
     */
    public CollectionItemPreviewFragment withCollectionId(Long collectionId) {
        Bundle bundle = ensureArguments();
        bundle.putLong(EXTRA_PARAM_COLLECTION_ID, collectionId);
        setArguments(bundle);
        return this;
    }

    public CollectionItemPreviewFragment withPosition(int position) {
        Bundle bundle = ensureArguments();
        bundle.putInt(EXTRA_PARAM_COLLECTION_POSITION, position);
        setArguments(bundle);
        return this;
    }

    /**
     * Returns the current arguments if present, otherwise a new empty bundle that the caller must
     * pass to setArguments.
     */
    private Bundle ensureArguments() {
        Bundle bundle = getArguments();
        if(bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * Subclasses override this to allow zooming; onViewCreated applies the value to the image
     * view.
     */
    public boolean getIsZoomable() {
        return false;
    }

    /**
     * Lazily fetches the item at this position from the collection and caches it. A null result is
     * not cached, so the next call fetches again. doInBackground of the bind task calls this, so
     * the first fetch normally runs on a worker thread.
     */
    public final MetadataItem getMetadataItem() {
        if (metadataItem == null) {
            metadataItem = getCollection().getMetadataItem(getPosition());
        }
        return metadataItem;
    }

    /**
     * True only once getMetadataItem has cached a non-null item; the bind task uses it to skip the
     * connection check and progress display.
     */
    public final boolean isMetadataItemReady() {
        return metadataItem != null;
    }

    protected ProgressBar getItemLoadingProgressBar() {
        return progressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // The infopanel is a ViewStub so inflate the view
        infoPanel = ((ViewStub) view.findViewById(R.id.stub_infopanel)).inflate();
        return view;
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_collection_item, menu);
    }

    protected Localization getLocalization() {
        return getController().getLocalization();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Bundle.getLong returns 0 when the key is absent, so withCollectionId must have been called
     * first.
     */
    protected Collection getCollection() {
        Bundle bundle = getArguments();
        long collectionId = bundle.getLong(EXTRA_PARAM_COLLECTION_ID);
        return CollectionProvider.getCollection(collectionId);
    }

    protected int getPosition() {
        Bundle bundle = getArguments();
        // Defaults to 0 when withPosition was never called.
        int position = bundle.getInt(EXTRA_PARAM_COLLECTION_POSITION);
        return position;
    }

    protected boolean isCurrentItemBelongToLabel() {
        // Label membership is decided only by the collection's runtime type, not by the item
        // itself.
        return getCollection() instanceof LabelCollection;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the remove-from-label and info ids; any other id returns false.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.menuid_removefromlabel: {
                handleRemoveFromLabel();
                consumed = true;
            } break;
            case R.id.menuid_savetogallery: {
                CollectionItemsDownloader downloader = new CollectionItemsDownloader();
                // Passes a one-element list holding this fragment's position, together with the
                // collection and the host screen.
                downloader.download(Arrays.asList(getPosition()), getCollection(), (Screen) getContainerUiScreen());
            } break;
            case R.id.menuid_fragment_info:
                showDetails(true);
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * Acts only for label collections whose label has shared origin. For other labels it just
     * logs. Every exception is caught and logged, so a missing label or plugin never escapes the
     * menu handler.
     */
    private void handleRemoveFromLabel() {
        try {
            if (isCurrentItemBelongToLabel()) {

                String labelGuid = ((LabelCollection) getCollection()).getLabelGuid();
                Labels labels = new Labels();

                Label labelOfCurrentItem = labels.getLabelByGuid(labelGuid);

                // Getting sapi source plugin associated with label
                SourcePlugin plugin = labels.getSourcePluginForLabel(getController().getRefreshablePluginManager(), labelOfCurrentItem);

                RemoveFromLabelHandler removeFromLabelHandler = new RemoveFromLabelHandler(plugin);

                // The stored origin is a String, so it is compared with the enum constant's
                // toString().
                if(labelOfCurrentItem.getOrigin().equals(
                        Labels.Origin.SHARED.toString())) {
                    List<String> itemGuids = new ArrayList<>(1);
                    // NB: the ID of the item is the Sapi Item id and not the local one. So we need to extract the sapId
                    // in order to create the right array.
                    String id = String.valueOf(getCollection().getMetadataId(getPosition()).getSapiId());
                    itemGuids.add(id);
                    removeFromLabelHandler.handleRemoveItemsFromJoinedLabel(itemGuids, labelOfCurrentItem,
                            (Screen)getContainerUiScreen());
                    // Hides the host screen right after handing the removal to the handler.
                    close();
                } else {
                    Log.info(TAG_LOG, () -> "Cannot remove the item from the label: in this view we support only items belong to shared labels");
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot remove the item from the label", ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Configure menu items such as 'remove from label' at runtime, for each file
        if(menu.findItem(R.id.menuid_removefromlabel) != null) {
            MenuItem removeFromLabelMenuItem = menu.findItem(R.id.menuid_removefromlabel);
            // Visibility changes only when collaborative labels are enabled; otherwise the item
            // keeps the visibility set in the menu resource.
            if (CollaborativeLabelsManager.isCollaborativeLabelEnabled()) {
                boolean belongToLabel = isCurrentItemBelongToLabel();
                String itemOwnerId = getCollection().getMetadataOwnerId(getPosition());
                // The item counts as the user's own only when its owner id equals the profile's
                // user id.
                boolean itemOfCurrentUser = getCurrentUserId().equals(itemOwnerId);
                // Showing 'remove from label' menu item only for items belong to label and owned by current user
                removeFromLabelMenuItem.setVisible(belongToLabel && itemOfCurrentUser);
            }
        }
    }

    /**
     * Returns true when the panel is now shown and false when it is now hidden. Hiding uses GONE,
     * so the panel takes no layout space.
     */
    protected boolean toggleInfoPanel(View v) {
        // If the panel was visible before, go back. Otherwise, show it.
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            return false;
        } else {
            v.setVisibility(View.VISIBLE);
            //make the panel intercept any further event to ensure to dismiss it
            v.setClickable(true);
            // Focusing the panel lets it receive the key events that the listener below handles.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener((view, keyCode, event) -> {
                // Consuming BACK hides the panel instead of letting the key reach the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    toggleInfoPanel(view);
                    return true;
                }
                return false;
            });
            // A tap anywhere on the panel hides it again; the listeners are set again each time
            // the panel is shown.
            v.setOnClickListener(view -> toggleInfoPanel(view));

            return true;
        }
    }

    /**
     * Cancels any earlier task so only the latest request updates the panel. An AsyncTask runs
     * only once, so each call builds a new one that captures showall for its callback.
     */
    protected void showDetails(boolean showall) {

        if (showDetailsAsyncTask != null) {
            showDetailsAsyncTask.cancel(true);
        }

        // The callback runs from onPostExecute, which is on the UI thread.
        showDetailsAsyncTask = new MetadataItemBindAsyncTask(metadataItem -> showDetailsOnUiThread(metadataItem, showall), getItemLoadingProgressBar());
        showDetailsAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (showDetailsAsyncTask != null) {
            // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so the panel is
            // not touched after the fragment is destroyed.
            showDetailsAsyncTask.cancel(true);
        }
    }

    /**
     * With showall false only the title is updated and the panel keeps its state. With showall
     * true the detail rows are rebuilt and the panel is toggled, so calling it while the panel is
     * visible hides it.
     */
    @UiThread
    protected void showDetailsOnUiThread(MetadataItem metadataItem, boolean showall) {

        MetadataItemInfo metadataItemInfo = MetadataItemInfoFactory.createMetadataItemInfo(metadataItem, getLocalization());
        String title = metadataItemInfo.getTitle();

        TextView fileNameTextView =  getFileNameTextView(infoPanel);
        if (title == null) {
            // A null title becomes empty so that a previous item's name does not stay visible.
            title = "";
        }
        fileNameTextView.setText(title);

        ViewGroup detailsContainer = (ViewGroup) infoPanel.findViewById(R.id.openitem_layitemdetails);
        // Clearing first keeps repeated calls from adding duplicate rows.
        detailsContainer.removeAllViews();
        if (showall) {
            List<MetadataItemInfo.MetadataInfo> infoList = metadataItemInfo.getInfo();
            if (infoList != null) {
                for (MetadataItemInfo.MetadataInfo metadataInfo : infoList) {
                    View metadataInfoView = InfoPageViewFactory.createMetadataView(getActivity(), metadataInfo.key, metadataInfo.value);
                    detailsContainer.addView(metadataInfoView);
                }
            }

            if(isCurrentItemBelongToLabel()) {
                // Show who shared the item in the label
                LabelsItemInfoFactory labelsItemInfoFactory = LabelsItemInfoFactory.getNewInstance();

                Label currentLabel = getCurrentLabel();

                String userName = labelsItemInfoFactory.getLabelItemOwner(currentLabel.getId(), metadataItem.getOwner());
                // The "shared by" row is added only when an owner name was found for this label
                // and item.
                if(!StringUtil.isNullOrEmpty(userName)) {
                    View metadataInfoView = InfoPageViewFactory.createMetadataView(getActivity(),
                            getLocalization().getLanguage("shared_by_info"), userName);
                    detailsContainer.addView(metadataInfoView);
                }
            }

            toggleInfoPanel(infoPanel);
        }
    }


    /**
     * Same lookup as in handleRemoveFromLabel; callers must check isCurrentItemBelongToLabel
     * first, or the cast fails.
     */
    private Label getCurrentLabel() {
        String labelGuid = ((LabelCollection) getCollection()).getLabelGuid();
        Labels labels = new Labels();
        return labels.getLabelByGuid(labelGuid);
    }

    /**
     * Subclasses can override this to point at a different name view in the panel.
     */
    protected TextView getFileNameTextView(View importPanel) {
        return (TextView)importPanel.findViewById(R.id.openitem_lblname);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }

        zoomableImageView = (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.OnSingleTapListener singleTapListenerActivity = null;

        try {
            // Hosting activities may implement the tap listener but don't have to; if the cast
            // fails it is logged and no listener is set.
            singleTapListenerActivity = (GallavioSubsamplingScaleImageView.OnSingleTapListener) getActivity();
        } catch (ClassCastException e) {
            Log.error(TAG_LOG, "unable to cast activity to singletaplistener");
        }

        if (singleTapListenerActivity != null) {
            zoomableImageView.setSingleTapListener(singleTapListenerActivity);
        }

        if (savedInstanceState != null) {
            // Only a String resource is read back here.
            resource = savedInstanceState.getString(RESOURCE);
        }

        zoomableImageView.setZoomable(getIsZoomable());

        // Assigned before the updater starts, because the updater's onPreExecute shows this bar
        // right away.
        progressBar = (ProgressBar) view.findViewById(R.id.openitem_progress);

        // Only a remote version recorded by setResource before this point is fetched; a version
        // recorded later does not start an updater here.
        if (remoteNeaterVersion != null) {
            //spawn a fetching task
            remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteVersionUpdater.executeOnExecutor(serializedExecutor);
            } else {
                remoteVersionUpdater.execute();
            }
        }
        // Draws whatever resource is already set, now that the image view exists.
        drawBitmap ();
    }

    private void close() {
        getController().getDisplayManager().hideScreen((Screen) getContainerUiScreen());
    }

    @Override
    public void onDestroyView() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }

        super.onDestroyView();
        freeBitmap();
        // Cancelling stops onPostExecute, so a late fetch does not redraw into a destroyed view.
        if (remoteVersionUpdater != null) {
            remoteVersionUpdater.cancel(true);
        }
        if (zoomableImageView != null) {
            // Clears the listener so the image view no longer refers to the activity.
            zoomableImageView.setSingleTapListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }

        // Only Integer and String resources are saved; a Box or Bitmap is not restored after
        // recreation until it is set again.
        if (resource instanceof Integer) {
            outState.putInt("RESOURCE", (Integer)resource);
        } else if (resource instanceof String) {
            outState.putString(RESOURCE, (String) resource);
        }
        super.onSaveInstanceState(outState);
    }

    public Object getResource() {
        return resource;
    }

    /**
     * The remote version is recorded on every call. A redraw happens only when
     * isTheSameOrBetterThan reports that the current resource is not the same or better, in which
     * case the suggested version replaces it.
     */
    public void setResource(OpenItemRepresentation openItemRepresentation) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + openItemRepresentation + "(was: " + resource + ")");
        }

        //save a reference to our updater, we sort of assume it is the same instance so we don't care to
        //worry if it is stale
        this.remoteNeaterVersion = openItemRepresentation.getRemoteNeaterVersion();

        boolean same = openItemRepresentation.isTheSameOrBetterThan(resource);

        if (!same) {
            setResourceInternal(openItemRepresentation.getSuggestedVersion());
        } else {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    /**
     * A null resource is ignored, so the current image stays. The updater relies on this and calls
     * displayPlaceholder when its fetch returns null.
     */
    protected void setResourceInternal(Object res) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResourceInternal: " + res);
        }

        if (res != null) {
            this.resource = res;

            // Covers calls made before onViewCreated has stored the view, as long as the activity
            // layout already holds the image view.
            if (zoomableImageView == null && getActivity() != null) {
                //be forgiving if we don't have a reference but our parent activity has one
                zoomableImageView = (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
            }

            if (zoomableImageView != null) {
                drawBitmap();
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; before onViewCreated
     * progressBar is null and nothing happens.
     */
    protected void setProgressBarVisible(boolean visible) {
        getContainerActivity().runOnUiThread(() -> {

            if (progressBar != null) {
                if (visible) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    protected void setProgressBarIndeterminate(){
        getContainerActivity().runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        });
    }

    /**
     * The bar is scaled 0 to 100. A percentage of 0 shows an indeterminate spinner; 40, for
     * example, shows a determinate bar at 40 of 100.
     */
    public void setOpenItemProgress(final com.gallavio.client.engine.Progress p) {
        getContainerActivity().runOnUiThread(() -> {
            if (progressBar != null) {
                int percentage = p.getPercentage();
                progressBar.setMax(100);
                progressBar.setProgress(percentage);
                boolean indeterminate = (percentage == 0);
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    /**
     * Acts only when the view exists, no resource is set and the fragment is attached. It then
     * shows the placeholder drawable and calls the overlay hook.
     */
    protected void displayPlaceholder() {

        if (zoomableImageView != null && resource == null && getActivity() != null) {

            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                zoomableImageView.setBackgroundDrawable(getActivity().getResources().
                        getDrawable(R.drawable.ic_placeholder));
            } else {
                zoomableImageView.setBackground(getActivity().getResources().
                        getDrawable(R.drawable.ic_placeholder));
            }

            displayOverlay(true);
        }
    }

    /**
     * Empty hook for subclasses; displayPlaceholder calls it with true.
     */
    protected void displayOverlay(boolean show) {

    }

    /**
     * Dispatches on the resource's runtime type; null and any other type leave the view unchanged.
     * The image view must already be set. A load IOException is logged, and the previous image
     * stays.
     */
    protected void drawBitmap() {

        if (resource instanceof Box) {
            zoomableImageView.setImageResource((Integer) ((Box)resource).getContent());
        } else if (resource instanceof String) {
            String path = (String)resource;
            if (path != null) {
                try {
                    zoomableImageView.setImageFile(path);
                } catch (IOException e) {
                    Log.error("Could not attach resource to image view! " + e.getMessage());
                }
            }
        } else if (resource instanceof Bitmap) {
            if (resource != null) {
                try {
                    zoomableImageView.setImageBitmap((Bitmap) resource);
                } catch (IOException e) {
                    Log.error("Could not attach resource to image view! " + e.getMessage());
                }
            }
        }
    }

    /**
     * Empty hook, called from onDestroyView after the view is released.
     */
    public void freeBitmap() {

    }

    public boolean isImageZoomed() {
        // False before the image view is set.
        return zoomableImageView != null && zoomableImageView.isZoomed();
    }

    @Override
    public String toString() {
        return CollectionItemPreviewFragment.class.getSimpleName();
    }

    private String getCurrentUserId() {
        return Controller.getInstance().getConfiguration().getProfileModel().getUserid();
    }

    /**
     * Receives the loaded item on the UI thread from MetadataItemBindAsyncTask.
     */
    protected interface MetadataItemBindObserver {
        void onMetadataItemReady(MetadataItem metadataItem);
    }

    /**
     * An inner class, so it reads the enclosing fragment's cached item, localization and state.
     */
    protected class MetadataItemBindAsyncTask extends AsyncTask<Void, Void, MetadataItem> {

        private final MetadataItemBindObserver metadataItemBindObserver;
        private final ProgressBar loadingProgress;

        public MetadataItemBindAsyncTask(MetadataItemBindObserver metadataItemBindObserver, ProgressBar loadingProgress) {
            this.metadataItemBindObserver = metadataItemBindObserver;
            this.loadingProgress = loadingProgress;
        }

        @Override
        protected void onPreExecute() {
            // The connection check and the progress display happen only when the item is not
            // cached yet. If the check fails, the task is cancelled, so onPostExecute and the
            // observer are not called.
            if(!isMetadataItemReady()) {
                if(!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    cancel(true);
                } else {
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected MetadataItem doInBackground(Void ... voids) {
            // Runs on a worker thread and fills the fragment's cache as a side effect.
            return getMetadataItem();
        }

        @Override
        protected void onPostExecute(MetadataItem metadataItem) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
            // A null item shows a localized load error instead of calling the observer.
            if (metadataItem == null) {
                Controller.getInstance().getDisplayManager().showMessage(getLocalization().getLanguage("collection_metadata_load_error"));
            } else {
                if (metadataItemBindObserver != null) {
                    metadataItemBindObserver.onMetadataItemReady(metadataItem);
                }
            }
        }
    }

    /**
     * Static and holding the fragment only through a WeakReference, so a pending fetch does not
     * keep a destroyed fragment in memory.
     */
    protected static class RemoteVersionUpdater extends AsyncTask<Void, Void, Object> {

        private WeakReference<CollectionItemPreviewFragment> fragmentWeakRef;
        private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion;

        protected RemoteVersionUpdater(CollectionItemPreviewFragment f,
                                       OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion) {
            this.fragmentWeakRef = new WeakReference<>(f);
            this.remoteNeaterVersion = remoteNeaterVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs on a worker thread; the fetched object is passed unchanged to
            // setResourceInternal.
            return remoteNeaterVersion.get();
        }

        @Override
        protected void onPostExecute(Object resource) {
            super.onPostExecute(resource);
            // Skips all updates when the fragment has already been collected.
            if (fragmentWeakRef.get() != null) {
                setProgressBarVisibility(View.GONE);
                fragmentWeakRef.get().setResourceInternal(resource);
                // A null result leaves the old resource in place; displayPlaceholder then shows
                // the placeholder only if no resource was ever set.
                if (resource == null) {
                    fragmentWeakRef.get().displayPlaceholder();
                }
            }
        }

        /**
         * Uses the fragment's progress bar, which onViewCreated assigns before starting this task.
         */
        private void setProgressBarVisibility(int visibility) {
            if (fragmentWeakRef.get() != null) {
                fragmentWeakRef.get().getItemLoadingProgressBar().setVisibility(visibility);
            }
        }
    }
}
