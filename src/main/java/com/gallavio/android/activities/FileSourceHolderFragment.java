/*
 * Shows an opened file item: a thumbnail area and an open button that both start playback, an info
 * panel with file details, and a file-type icon next to the name. An image representation that
 * arrives before the view exists is kept in pendingRepresentation and applied in onViewCreated.
 * While the view exists, an InfoPanelUpdater listens for download messages about this item and
 * refreshes the details; onDestroyView unregisters it so the next view registers a fresh one.
 * Remote play is handled by downloading the file and then opening it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class FileSourceHolderFragment extends PlayableItemSourceHolderFragment {

    private static final String TAG_LOG = FileSourceHolderFragment.class.getSimpleName();
    private ViewGroup thumbFixedImageContainer;
    /**
     * Representation received while thumbFixedImageContainer was still null; it is cleared as soon
     * as setImage can apply it.
     */
    private OpenItemRepresentation pendingRepresentation;
    private InfoPanelUpdater infoPanelUpdater;

    private AppInitializer appInitializer;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        appInitializer = AppInitializer.i(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        thumbFixedImageContainer = (ViewGroup)v.findViewById(R.id.itemContainer);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (infoPanelUpdater != null) {
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, infoPanelUpdater);
            infoPanelUpdater = null;
        }
    }

    @Override
    protected TextView getFileNameTextView(View infoPanel) {
        return (TextView) getView().findViewById(R.id.openitem_lblname);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies an image that arrived before the view existed; setImage replaces all children of
        // the container with the representation's view.
        if (pendingRepresentation != null && thumbFixedImageContainer != null) {
            setImage(pendingRepresentation);
        }

        thumbFixedImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });

        // The info panel stub is inflated only while infoPanel is null; after that the existing
        // panel is reused.
        if(infoPanel == null){
            infoPanel = ((ViewStub) getView().findViewById(R.id.stub_infopanel)).inflate();
        }
        setDetailsOnView(infoPanel);
        // toggleInfoPanel only ever shows the panel, so this call makes it visible when the view
        // is first set up.
        toggleInfoPanel(infoPanel);

        view.findViewById(R.id.fileprev_btnopen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });

        //Thumb
        ImageView tes = (ImageView)thumbFixedImageContainer.findViewById(R.id.fileThumb);
        if(tes != null) {
            FileRowThumbnailView.prepareImageView(getItemName(), tes, getResources(), getActivity());
        }

        // Registered at most once per view; onDestroyView unregisters it.
        if (infoPanelUpdater == null) {
            infoPanelUpdater = new InfoPanelUpdater();
            BusService.registerMessageHandler(DownloadTaskMessage.class, infoPanelUpdater);
        }

        // Show the file type icon next to the file name
        String extension = StringUtil.getFileExtension(getItemName());
        // The customization maps the extension to a content object, which is used here as a
        // drawable resource id for the name label's left icon.
        int iconId = (Integer) Controller.getInstance().getCustomization().getFilePreviewIcon(extension).getContent();
        Drawable icon = ResourcesCompat.getDrawable(getResources(), iconId, null);
        getFileNameTextView(infoPanel).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    private String getItemName() {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        // Reads the name column from this item's row in the plugin's metadata table.
        return item.getStringField(item.getColIndexOrThrow("name"));
    }

    public void setImage(OpenItemRepresentation openItemRepresentation) {

        // When the container exists, the pending value is cleared and the representation's
        // suggested version replaces the container's children; otherwise the value is stored for
        // onViewCreated.
        if(thumbFixedImageContainer != null) {
            pendingRepresentation = null;
            thumbFixedImageContainer.removeAllViews();
            Box b = (Box)openItemRepresentation.getSuggestedVersion();
            View v = (View)b.getContent();
            thumbFixedImageContainer.addView(v);
        } else {
            pendingRepresentation = openItemRepresentation;
        }
    }

    @Override
    protected void playRemotely(ItemPlayer player, ItemLocation itemLocation) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }
        // The player and location arguments are not used; the item is downloaded and then opened.
        downloadAndOpen();
    }

    @Override
    protected void toggleInfoPanel(View v) {
        // Only a change from hidden to visible reports a session to the monitor and makes the
        // panel clickable; a panel that is already visible is left as it is.
        if (v.getVisibility() != View.VISIBLE) {
            reportSessionToMonitor(true);

            v.setVisibility(View.VISIBLE);
            v.setClickable(true);
        }
    }

    class InfoPanelUpdater implements BusMessageHandler {
        @Override
        public void receiveMessage(BusMessage message) {
            final DownloadTaskMessage downloadTaskMessage = (DownloadTaskMessage)message;
            // Messages for other items are ignored, and the refresh is also skipped when there is
            // no container activity.
            if (getItemId() == downloadTaskMessage.getItemId()) {
                Activity containerActivity = getContainerActivity();
                if (containerActivity != null) {
                    containerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors during the refresh are logged and not thrown out of the
                            // UI-thread runnable.
                            try {
                                if (infoPanel != null) {
                                    setDetailsOnView(infoPanel);
                                }
                            } catch (Exception e) {
                                Log.error(TAG_LOG, "Cannot refresh item details", e);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    @Override
    protected void onDownloadCompleted() {
        super.onDownloadCompleted();
        if(infoPanel != null){
            // The refresh is posted to the panel's queue, so it runs on the UI thread after the
            // base class has finished handling the completed download.
            infoPanel.post(new Runnable() {
                @Override
                public void run() {
                    setDetailsOnView(infoPanel);
                }
            });
        }
    }

}
