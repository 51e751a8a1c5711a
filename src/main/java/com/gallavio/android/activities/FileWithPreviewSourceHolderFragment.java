/*
 * Shows a single file item as a page whose title is the item's filename, with an icon picked from
 * the file extension, plus an open button and a file-preview options menu. The filename comes from
 * the item's tuple in the plugin's metadata table. A remote play request is turned into the
 * inherited downloadAndOpen, and the open button calls the inherited onPlay.
 */
package com.gallavio.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public class FileWithPreviewSourceHolderFragment extends PlayableItemSourceHolderFragment {

    /**
     * The player and item location are ignored; this item type is handled by downloading and
     * opening the file instead of streaming it.
     */
    @Override
    protected void playRemotely(ItemPlayer player, ItemLocation itemLocation) {
        downloadAndOpen();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        AppCompatTextView txtTitle = (AppCompatTextView) rootView.findViewById(R.id.txtTitle);

        // The item id and metadata table come from the parent; the title text and the icon are
        // both derived from this one tuple.
        Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());

        //Update title
        String filename = MediaMetadataUtils.getFilename(itemTuple);
        String ext = StringUtil.getFileExtension(filename);

        // The preview icon's content is cast to int and used as a drawable resource id, so the
        // customization must supply an integer resource for each extension it maps.
        int iconId = (int)Controller.getInstance().getCustomization().getFilePreviewIcon(ext).getContent();
        Drawable d = ResourcesCompat.getDrawable(getResources(), iconId, null);

        txtTitle.setText(filename);
        // The icon goes in the start slot at its intrinsic size, so no bounds need to be set by
        // hand.
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null,null);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_singleitem_file_with_preview, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lookup is null-checked, so a layout without the open button still works and simply
        // has no button handler.
        View button = view.findViewById(R.id.fileprev_btnopen);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlay();
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        // onCreateView uses this id to inflate the page root.
        return R.layout.view_page_open_file_preview;
    }
}
