/*
 * Renders a folder as a square grid cell, with a name label, an icon and a highlight overlay
 * inflated from a layout. setFolder fills the cell, while setViewEnabled and setHighlighted
 * restyle it and swap its touch handling. Height is forced to follow width, and long names are cut
 * at the end with an ellipsis. Before Ice Cream Sandwich that cut is done by hand once the text
 * has been laid out.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

/**
 * This class builds the view to show a folder in a grid.
 *
 */
public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderView {

    /**
     * Folder name label.
     */
    protected TextView lblName;

    /**
     * Icon view.
     */
    protected ImageView vwIcon;

    /**
     * The high-lighted folder view.
     */
    protected FrameLayout vwHighlighted;

    /**
     * Stored reference to the folder
     */
    private Folder folder;

    public FolderThumbnailView(Activity containerActivity) {
        super(containerActivity);
    }

    protected ImageView buildView(Activity containerActivity) {
        View vwFolderThumbnailView = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);
        lblName = (TextView) vwFolderThumbnailView.findViewById(R.id.folderthumbnail_name);
        vwIcon = (ImageView) vwFolderThumbnailView.findViewById(R.id.folderthumbnail_icon);

        vwHighlighted = (FrameLayout) vwFolderThumbnailView.findViewById(R.id.folderthumbnail_highlight);

        addView(vwFolderThumbnailView);
        setOnTouchListener(new ThumbnailTouchListener());

        return vwIcon;
    }

    protected Bitmap getThumbnailFromProvider(long id) {
        // No provider lookup is done for folders, so null is returned for any id.
        return null;
    }

    public void setItemDownloading() {
    }

    public void setHighlighted(final boolean highlighted) {
        // Ignored while the item is selected. The overlay change is run on the UI thread.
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
        // Disabled folders are drawn at about half opacity (127 of 255) with the disabled text
        // colour, and touches go to a listener for disabled items.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        String name = folder != null ? folder.getName() : "";
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
        // Truncation is set up after the text is assigned, because the pre-API 14 path measures
        // the laid-out lines of this very text.
        addEllipsizeIfNeeded(lblName);
    }

    public Folder getFolder() {
        return folder;
    }

    // Square view: the width spec is used for the height too
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a measure spec of 200px wide yields a 200 by 200 cell, whatever height the
        // parent offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    private void addEllipsizeIfNeeded(final TextView textView) {
        // Below API 14 the text is shortened by hand after layout. From API 14 the TextView's own
        // end truncation is used instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // The listener removes itself on its first callback, so the setText below does
                    // not set off a second truncation pass.
                    obs.removeGlobalOnLayoutListener(this);
                    if(textView.getLineCount() > 4) {
                        // Text longer than four lines is cut where the fourth line (index 3) ends,
                        // minus three characters to make room for "...". For example, if that line
                        // ends at index 80, the first 77 characters are kept and the ellipsis is
                        // added.
                        int lineEndIndex = textView.getLayout().getLineEnd(3);
                        CharSequence text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
