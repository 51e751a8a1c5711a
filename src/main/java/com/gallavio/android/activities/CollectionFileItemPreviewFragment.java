/*
 * Shows a non-image collection item as a page with an optional remote preview image, file details
 * and an open button that downloads the file if needed and hands it to another app. When the view
 * is created, a background task looks up the item's large-thumbnail URL, and loadFilePreview then
 * switches the page between preview mode and details mode. That choice is kept in hasPreview and
 * later drives toggleInfoPanel and the info menu item. While the view exists, the fragment is
 * registered with the shared DownloadMonitor as the observer for its item, so download callbacks
 * update the progress bar, and downloadCompleted opens the file only after the open button asked
 * for it.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.activities.view.AndroidThumbnailViewRemoteBinder;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.CollectionItemsDownloader;
import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Arrays;

public class CollectionFileItemPreviewFragment extends CollectionItemPreviewFragment implements DownloadMonitor.ItemDownloadObserver {

    /**
     * Set by the open button and read and cleared in downloadCompleted; volatile makes the write
     * visible wherever that callback runs.
     */
    private volatile boolean openFileOnDownloadCompleted = false;

    /**
     * Only the most recent lookup is kept, so it can be cancelled on reload or when the view is
     * destroyed.
     */
    private PreviewUrlProviderAsyncTask previewUrlProviderAsyncTask;
    /**
     * Cached after the first successful open, so later taps on the open button reopen this file
     * without starting another download.
     */
    private File lastDownloadedFile;

    /**
     * True once a non-empty preview URL was received; it decides whether the info panel can be
     * toggled and whether the info menu item is shown.
     */
    private boolean hasPreview = false;

    @Override
    public boolean getIsZoomable() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_collection_file;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookup starts here, but its result reaches loadFilePreview later on the UI thread,
        // after the rest of this method has run.
        loadFile();

        view.findViewById(R.id.fileprev_btnopen).setOnClickListener(v -> downloadAndOpen());

        DownloadMonitor downloadMonitor = Controller.getInstance().getDownloadMonitor();
        // Covers a download that is already queued or running when the view appears, since its
        // scheduled and started callbacks may have fired before this fragment registered.
        if(downloadMonitor.isDownloadScheduled(getMetadataId()) || downloadMonitor.isDownloadRunning(getMetadataId())) {
            setProgressBarVisible(true);
            setProgressBarIndeterminate();
        }

        // The observer is registered per item id; onDestroyView clears it with null so callbacks
        // stop reaching a destroyed view.
        downloadMonitor.setDownloadObserverForItem(getMetadataId(), this);
    }

    private void loadFile(){

        // Cancelling the previous task keeps an older lookup from later calling loadFilePreview
        // over the new one, because AsyncTask skips onPostExecute after cancel.
        if(previewUrlProviderAsyncTask != null) {
            previewUrlProviderAsyncTask.cancel(true);
        }

        previewUrlProviderAsyncTask = new PreviewUrlProviderAsyncTask(this::loadFilePreview, getItemLoadingProgressBar());
        previewUrlProviderAsyncTask.execute();
    }

    /**
     * This method must be executed on UiThread, since it handles UI (views)
     */
    @UiThread
    private void loadFilePreview(String previewUrl) {
        
        // A null or empty URL falls into details mode: the preview card is removed from the layout
        // and the full details are shown instead.
        if(StringUtil.isNotNullNorEmpty(previewUrl)) {
            hasPreview = true;
            getFilePreviewContainer().setVisibility(View.VISIBLE);
            loadRemotePreview(previewUrl);
            showDetails(false);
        }else {
            hasPreview = false;
            getFilePreviewContainer().setVisibility(View.GONE);
            showDetails(true);
        }
    }

    private void loadRemotePreview(String previewUrl) {
        // The lambda defers fetching the bitmap until it is called; the representation gets a null
        // local path because nothing is on disk.
        OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = () -> AndroidThumbnailViewRemoteBinder.getBitmap(previewUrl);
        OpenItemRepresentation representation= new OpenItemRepresentation((String)null).withRemoteNeaterVersion(remoteNeaterVersion);
        setResource(representation);
        // remoteVersionUpdater is inherited state and is replaced on each preview load.
        remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
        remoteVersionUpdater.execute();
        drawBitmap();
    }

    private View getFilePreviewContainer() {
        return getView().findViewById(R.id.filepreview_cardview);
    }

    @Override
    protected ProgressBar getItemLoadingProgressBar() {
        return (ProgressBar) getView().findViewById(R.id.openitem_iteminfo_progress);
    }

    @Override
    public void downloadScheduled() {
        // Scheduling and starting both show an indeterminate bar, because no amounts are known
        // until downloadProgress reports them.
        setProgressBarVisible(true);
        setProgressBarIndeterminate();
    }

    @Override
    public void downloadStarted() {
        setProgressBarVisible(true);
        setProgressBarIndeterminate();
    }

    @Override
    public void downloadProgress(Progress progress) {
        setOpenItemProgress(progress);
    }

    /**
     * The progress bar shows the user that the download is running,
     * so at the end of the download we must hide it.
     */
    @Override
    public void downloadCompleted(final File file) {
        // The bar is hidden on every completion, including downloads that were not requested
        // through this page's button.
        setProgressBarVisible(false);
        if(openFileOnDownloadCompleted){
            // A null file leaves nothing to open or cache, but the flag is still cleared so a
            // later, unrelated completion does not open the file.
            if(file != null) {
                open(file);
                lastDownloadedFile = file;
            }
            openFileOnDownloadCompleted = false;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadMonitor downloadMonitor = Controller.getInstance().getDownloadMonitor();
        // Clearing the observer and cancelling the lookup keeps callbacks and onPostExecute from
        // touching views that no longer exist.
        downloadMonitor.setDownloadObserverForItem(getMetadataId(), null);

        if(previewUrlProviderAsyncTask != null) {
            previewUrlProviderAsyncTask.cancel(true);
        }
    }

    private MetadataId getMetadataId() {
        // Resolved on each call from the current collection and page position, so it follows
        // whatever item sits at that position.
        return getCollection().getMetadataId(getPosition());
    }

    private void downloadAndOpen() {
        if(lastDownloadedFile != null){
            open(lastDownloadedFile);
        }else{
            // The flag is set before the download is requested, so a completion reported right
            // away is still handled as a user-requested open.
            openFileOnDownloadCompleted = true;
            (new CollectionItemsDownloader()).download(Arrays.asList(getPosition()), getCollection(), (Screen)getContainerUiScreen());
        }

    }

    private void open(File file) {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        // The MIME type comes only from the path's extension; for a file named "report.pdf" the
        // map is asked for the type of "pdf".
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(mimeTypeMap.getFileExtensionFromUrl(file.getPath()));

        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // With no known type, only the data URI is set and the system picks a handler from the URI
        // alone.
        if(StringUtil.isNotNullNorEmpty(mimeType)){
            intent.setDataAndType(uri, mimeType);
        }else{
            intent.setData(uri);
        }

        // setFlags replaces any other flags on the intent and grants the receiving app read access
        // to the file URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Any failure to start an activity, for example when no app handles the type, is shown as
        // a toast instead of propagating; a missing context does nothing.
        try {
            if(getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (Throwable e) {
            showUnplayableMessage();
        }
    }

    @Override
    protected TextView getFileNameTextView(View infoPanel) {
        return (TextView) getView().findViewById(R.id.openitem_lblname);
    }

    @Override
    protected boolean toggleInfoPanel(View v) {
        // Without a preview the details are the page's only content, so the panel is forced
        // visible and clickable, and true is returned regardless of the tap.
        boolean infoPanelVisible = true;
        if(hasPreview) {
            // The preview card is shown exactly when the info panel is hidden, so the two take
            // turns filling the page.
            infoPanelVisible = super.toggleInfoPanel(v);

            if(infoPanelVisible){
                getFilePreviewContainer().setVisibility(View.GONE);
            }else{
                getFilePreviewContainer().setVisibility(View.VISIBLE);
            }
        }else{
            v.setVisibility(View.VISIBLE);
            v.setClickable(true);
        }
        return infoPanelVisible;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(menu.findItem(R.id.menuid_fragment_info) != null) {
            // Toggling only makes sense when there is a preview to switch to, so the item's
            // visibility follows hasPreview.
            menu.findItem(R.id.menuid_fragment_info).setVisible(hasPreview);
        }
    }

    @Override
    @UiThread
    protected void showDetailsOnUiThread(MetadataItem metadataItem, boolean showAll) {
        super.showDetailsOnUiThread(metadataItem, showAll);

        // The icon is applied after the base details are filled in, so the name label ends up with
        // a type-specific icon.
        setFileIconDrawable(metadataItem);
    }

    @UiThread
    private void setFileIconDrawable(MetadataItem metadataItem) {
        String extension = StringUtil.getFileExtension(metadataItem.getName());
        // The customization chooses the icon by file extension, and its content is cast to a
        // drawable resource id.
        int iconId = (int) Controller.getInstance()
            .getCustomization()
            .getFilePreviewIcon(extension).getContent();
        Drawable icon = ResourcesCompat.getDrawable(getResources(), iconId, null);
        // The icon goes on the left of the name; this override reads the label from the fragment's
        // root view whatever panel is passed.
        getFileNameTextView(infoPanel).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    private void showUnplayableMessage() {
        ToastUtils.showToastMessageForLocalizationKey("collection_file_open_error");
    }

    /**
     * Callback that receives the looked-up preview URL on the UI thread; loadFile passes
     * loadFilePreview as the implementation.
     */
    protected interface PreviewUrlProviderObserver {
        void onPreviewUrlReady(String previewUrl);
    }

    /**
     * Non-static, so it reads the fragment's collection and position from its worker thread.
     */
    private class PreviewUrlProviderAsyncTask extends AsyncTask<Void, Void, String> {

        private final PreviewUrlProviderObserver previewUrlProviderObserver;
        private final ProgressBar loadingProgress;

        public PreviewUrlProviderAsyncTask(PreviewUrlProviderObserver previewUrlProviderObserver, ProgressBar loadingProgress) {
            this.previewUrlProviderObserver = previewUrlProviderObserver;
            this.loadingProgress = loadingProgress;
        }

        @Override
        protected void onPreExecute() {
            // Without a connection the task cancels itself here, so no URL is requested and
            // neither onPostExecute nor loadFilePreview runs.
            if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                cancel(true);
            }else if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; the result, which may be null, is handed to onPostExecute.
            return getCollection().getBigThumbnailUrl(getPosition());
        }

        @Override
        protected void onPostExecute(String previewUrl) {
            if (loadingProgress != null) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does
                // not shift.
                loadingProgress.setVisibility(View.INVISIBLE);
            }

            if (previewUrlProviderObserver != null) {
                previewUrlProviderObserver.onPreviewUrlReady(previewUrl);
            }
        }
    }
}
