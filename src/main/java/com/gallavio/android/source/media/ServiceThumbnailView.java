/*
 * Thumbnail that shows a service's icon and display name instead of an image. buildView inflates
 * the image-and-text layout and keeps its icon, name and container views. setService then stores
 * the service and fills those views, so buildView must have run before setService is called.
 * setHighlighted tints the container on the UI thread, and getThumbnailFromProvider supplies no
 * image.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.services.Service;

import java.util.HashMap;

/**
 *  Class used to display a thumbnail that represents a service
 */
public class ServiceThumbnailView extends MediaBaseThumbnailView {

    /**
     * Maps service names to bundled search icons; any service name not listed here gets no entry.
     */
    private static final HashMap<String, Integer> serviceIcons = new HashMap<String, Integer>();

    static {
        serviceIcons.put("facebook",  R.drawable.search_facebook);
        serviceIcons.put("dropbox",   R.drawable.search_dropbox);
        serviceIcons.put("gmail",     R.drawable.search_gmail);
        serviceIcons.put("instagram", R.drawable.search_instagram);
    }

    private ImageView vwIcon;
    private TextView serviceName;

    private View container;

    private Service service;

    public ServiceThumbnailView(Activity containerActivity) {
        super(containerActivity);
    }

    /**
     * Adds the inflated layout and a touch listener to this view, then returns the icon view as
     * this thumbnail's ImageView.
     */
    protected ImageView buildView(Activity containerActivity) {
        View view = getInflatedView();

        vwIcon = (ImageView) view.findViewById(R.id.imagetextthumbnail_icon);
        container = view.findViewById(R.id.imagetextthumbnail_container);
        serviceName = (TextView) view.findViewById(R.id.imagetextthumbnail_name);

        addView(view);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    protected View getInflatedView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.vwimagetextthumbnail, null);
    }

    protected int getPlaceHolderResourceId() {
        String serviceName = service.getServiceName();
        // Looks up the drawable for the current service's name, for example "dropbox" gives
        // R.drawable.search_dropbox; a name not in serviceIcons gives -1.
        return serviceIcons.containsKey(serviceName) ? serviceIcons.get(serviceName) : -1;
    }

    /**
     * Set the service represented by this view.
     * @param service
     */
    public void setService(Service service) {
        this.service = service;
        // The views are refreshed immediately, using the vwIcon and serviceName views found in
        // buildView.
        updateView();
    }

    private void updateView() {
        vwIcon.setImageResource(getPlaceHolderResourceId());
        serviceName.setText(getService().getDisplayName());
    }

    /**
     * @return the service represented by this view.
     */
    public Service getService() {
        return service;
    }

    /**
     * Change the aspect of the view to highlighted.
     *
     * @param highlighted true if highlighted
     */
    public void setHighlighted(final boolean highlighted) {
        // A selected thumbnail keeps its current background; only unselected ones change tint.
        if (!isItemSelected()) {
            // Android views may only be changed on the UI thread, so the background change is
            // posted there and callers may run on any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int colorId = highlighted ? R.color.thumb_highlighted_overlay : R.color.transparent;

                    container.setBackgroundColor(ResourcesCompat.getColor(getResources(), colorId, null));
                }
            });
        }
    }

    /**
     * Services have no provider image, so null is returned for every id.
     */
    protected Bitmap getThumbnailFromProvider(long id) {
        // No thumbnail
        return null;
    }

    /**
     * Notify this view that the download is currently running for the item
     * associated with this view.
     */
    public void setItemDownloading() {
    }
}
