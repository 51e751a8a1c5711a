/*
 * Renders a folder as a list row, with a name label, an icon and a highlight overlay inflated from
 * a layout. The setters all use the views that buildView looks up, and buildView returns the icon
 * as the thumbnail image view.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

/**
 * This class builds the view to show a folder as a row.
 */
public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderView {

    /**
     * Folder name label.
     */
    private TextView lblName;

    /**
     * Icon view.
     */
    private ImageView vwIcon;

    /**
     * The high-lighted folder view.
     */
    private FrameLayout vwHighlighted;

    /**
     * Stored reference to the folder
     */
    private Folder folder;

    public FolderRowThumbnailView(Activity containerActivity) {
        super(containerActivity);
    }

    protected ImageView buildView(Activity containerActivity) {
        // Inflated with a null parent and then added through addView, so the row takes addView's
        // default layout params rather than those of the XML root.
        View vwFolderRowThumbnailView = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);
        lblName = (TextView) vwFolderRowThumbnailView.findViewById(R.id.folderrowthumbnail_name);
        vwIcon = (ImageView) vwFolderRowThumbnailView.findViewById(R.id.folderrowthumbnail_icon);

        vwHighlighted = (FrameLayout) vwFolderRowThumbnailView.findViewById(R.id.rowlayout_overlay_highlighted);

        addView(vwFolderRowThumbnailView);
        setOnTouchListener(new ThumbnailTouchListener());

        return vwIcon;
    }

    protected Bitmap getThumbnailFromProvider(long id) {
        // Folders have no provider thumbnail, so null is returned for every id.
        return null;
    }

    public void setItemDownloading() {
    }

    public void setHighlighted(final boolean highlighted) {
        // Ignored while the item is selected, so highlighting never changes a selected row. The
        // visibility change itself is run on the UI thread.
        if (!isItemSelected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    vwHighlighted.setVisibility(highlighted? View.VISIBLE:View.GONE);
                }
            });
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    public void setViewEnabled(boolean enabled) {
        // Disabled folders are drawn at about half opacity (127 of 255) with a dimmed text colour.
        // Their touches go to a listener for disabled items.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder clears the label and shows the plain folder icon. Magic folders get a
        // separate icon.
        String name = folder != null ? folder.getName() : "";
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
    }

    public Folder getFolder() {
        return folder;
    }
}
