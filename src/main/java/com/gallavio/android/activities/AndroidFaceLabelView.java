/*
 * Extends the source-filtered view for a label filter, adding face-specific menu entries when the
 * filtering label's origin parses to FACE. The rename entry is retitled depending on whether the
 * label already has a name, and the view controller is bound to the filtered label's id.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.BasicSourceLabelFilteredViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceFilteredViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.StringUtil;

public class AndroidFaceLabelView extends AndroidSourceFilteredView {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        addFaceMenu(menu, inflater);
        return true;
    }

    /**
     * Nothing is added when there is no label filter or when its origin string cannot be parsed;
     * the parse error is only printed.
     */
    private void addFaceMenu(Menu menu, MenuInflater inflater) {
        Label label = getLabelFilter();
        if(label != null) {
            try {
                Labels.Origin origin = Labels.Origin.from(label.getOrigin());
                if (origin == Labels.Origin.FACE) {
                    inflater.inflate(R.menu.menu_label_face, menu);
                    updateRenameText(label, menu);
                }
            } catch(Labels.Origin.InvalidOriginException e) {
                e.printStackTrace();
            }

        }
    }

    private void updateRenameText(Label label, Menu menu) {
        // The menu has been created so we can update the name rename text
        MenuItem renameItem = menu.findItem(R.id.menu_label_rename);
        // A null or empty name selects the name key and any other name selects the rename key; the
        // key is then resolved through the shared controller's localization.
        String itemTitleKey = StringUtil.isNotNullNorEmpty(label.getName()) ?
                "label_view_menu_rename_face" : "label_view_menu_name_face";
        String itemTitle = Controller.getInstance().getLocalization().getLanguage(itemTitleKey);
        renameItem.setTitle(itemTitle);
    }

    @Override
    protected SourceFilteredViewController createViewController() {
        // Requires a label filter to be set, since its id is read directly.
        return new BasicSourceLabelFilteredViewController(controller, this, refreshablePlugin, getLabelFilter().getId());
    }
}
