/*
 * Drives the full-screen music list on top of the generic source view controller. After the base
 * class binds a row, the row is marked playing, preparing or not playing by comparing its tuple
 * key with the id of the player's current item. The multiselect play action is shown only while at
 * least one item is selected. Rows are created as folder thumbnail views, and label, folder and
 * search filters are all enabled.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;

// TODO FIXME: we should get a platform agnostic implementation to be moved into the client
// code with common code for ui, capabilities and actions management
public class AndroidMusicFullViewController extends AndroidFullSourceViewController {
    
    public AndroidMusicFullViewController(AndroidFullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView itemView, Tuple tupleItem, ThumbnailView.BindToken bindToken) {
        // The base binding runs first, and its result is returned unchanged because the playing
        // mark does not affect it.
        boolean updateDone = super.bindMetadataAndLocalThumbnail(itemView, tupleItem, bindToken);
        
        if (itemView != null && itemView instanceof MarkableAsPlaying) {
            MarkableAsPlaying playingIcon = (MarkableAsPlaying)itemView;
            Long playingItemId = refreshablePlugin.getItemPlayer().getCurrentItem().getId();
            // For example, with key 42, a current item id of 42 and status STATUS_PREPARING, the
            // row shows the preparing mark. Any status other than playing or preparing clears the
            // mark.
            if (((Long)tupleItem.getKey()).equals(playingItemId)) {
                int status = refreshablePlugin.getItemPlayer().getStatus();
                switch (status) {
                case ItemPlayer.STATUS_PLAYING:
                    playingIcon.markAsPlaying();
                    break;
                case ItemPlayer.STATUS_PREPARING:
                    playingIcon.markAsPreparing();
                    break;
                default:
                    playingIcon.markAsNonPlaying();
                    break;
                }
            } else {
                // Every other row is cleared on purpose, so a view that was bound earlier to the
                // playing item does not keep its mark.
                playingIcon.markAsNonPlaying();
            }
        }
    
        return updateDone;
    }

    public FolderView createFolderView() {
        return new FolderRowThumbnailView((Activity)view.getContainerUiScreen());
    }

    protected boolean updateActionBarActions() {
        boolean result = false;
        
        // Super updates the other actions
        result = super.updateActionBarActions();
        
        // The play action is only updated when the base update succeeded. It is hidden for an
        // empty selection and shown for one or more items. The findItem check covers menus that
        // have no play entry.
        if (result) {
            // Update the play action
            if (menu.findItem(R.id.menuid_multiselect_play) != null) {
                menu.findItem(R.id.menuid_multiselect_play).setVisible(selectedItemsIds.size() > 0);
            }
        }
        
        return result;
    }

    public boolean supportsLabelFilter() {
        return true;
    }
    
    public boolean supportsFolderFilter() {
        return true;
    }
    
    public boolean supportsSearchFilter() {
        return true;
    }
}
