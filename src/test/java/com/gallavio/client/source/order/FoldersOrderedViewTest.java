/*
 * Applies folder sync items through the folders sync source and lists them with a
 * FoldersOrderedView. The folders are added first, and then one of them is deleted with an item
 * keyed by its local id. Each applied item must report sync status 0. The view answers for the
 * root, for one folder's children and for a name search, and its query results are turned into
 * name lists.
 */
package com.gallavio.client.source.order;

import com.gallavio.android.PartsDriver;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.*;

/**
 * The folders the server sends, as the folders' sync source stores them, listed for browsing: a
 * folder's children in name order, deleted ones left out, and a search across all folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersOrderedViewTest {

    @Test public void aFoldersChildrenAreListedByNameAndASearchFindsAnyFolder() throws Exception {
        FoldersPlugin plugin = PartsDriver.start().getController().getRefreshablePluginManager().getFoldersSource();
        // Home is the root; beta, Gamma, alpha and Old are its children, and Photos sits under
        // Gamma.
        apply(plugin, SyncItem.STATE_NEW, "{id:'1', name:'Home'}", "{id:'2', name:'beta', folder:'1'}",
                "{id:'3', name:'Gamma', folder:'1'}", "{id:'4', name:'alpha', folder:'1'}",
                "{id:'5', name:'Old', folder:'1'}", "{id:'6', name:'Photos', folder:'3'}");
        Folders folders = plugin.getFolders();
        SapiSyncSource source = (SapiSyncSource) plugin.getSyncSource();
        // A deletion is addressed by the local id that the source gave folder 5's guid.
        SyncItem gone = source.createSyncItem(source.getItemLuid("5"), "folder", SyncItem.STATE_DELETED, null, null, null);
        apply(plugin, gone);

        Folder home = folders.retrieveFolderFromGuid("1");
        FoldersOrderedView view = plugin.createFoldersOrderedView();
        // With no parent, only folders without a parent are listed.
        assertEquals(names("Home"), names(view.getFolders(null, null)));
        // Sorting ignores case: in plain code order "Gamma" would come before "alpha". The deleted
        // "Old" is left out.
        assertEquals(names("alpha", "beta", "Gamma"), names(view.getFolders(home, null)));
        // The search finds Photos, which is not a child of Home, so a search is not limited to the
        // given folder.
        assertEquals(names("Photos"), names(view.getFolders(home, "hot")));
        // The parent is stored as the parent's local id, not the guid "3" that the server sent.
        assertEquals(folders.retrieveFolderFromGuid("3").getId(), folders.retrieveFolderFromGuid("6").getParentId());
        view.close();
    }

    private static void apply(FoldersPlugin plugin, char state, String... jsons) throws Exception {
        SapiSyncSource source = (SapiSyncSource) plugin.getSyncSource();
        for (String json : jsons) {
            JSONObject folder = new JSONObject(json);
            // The folder's guid becomes the item key, and the parsed JSON is passed as its
            // content.
            apply(plugin, source.createSyncItem(folder.getString("id"), "folder", state, null, folder, null));
        }
    }

    private static void apply(FoldersPlugin plugin, SyncItem item) throws Exception {
        Vector<SyncItem> items = new Vector<SyncItem>();
        items.add(item);
        ((BaseSyncSource) plugin.getSyncSource()).applyChanges(items);
        // Status 0 is what the source sets on an item it applied.
        assertEquals(0, item.getSyncStatus());
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static List<String> names(QueryResult result) {
        List<String> list = new ArrayList<String>();
        while (result.hasMoreElements()) {
            list.add(Folders.createFolderFromTuple(result.nextElement()).getName());
        }
        // The result is closed once it has been read to the end.
        result.close();
        return list;
    }
}
