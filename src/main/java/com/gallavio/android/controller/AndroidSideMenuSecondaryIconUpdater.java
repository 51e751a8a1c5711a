package com.gallavio.android.controller;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.util.Log;
import com.gallavio.util.UIUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AndroidSideMenuSecondaryIconUpdater {

    private final static String TAG_LOG = AndroidSideMenuSecondaryIconUpdater.class.getSimpleName();

    /**
     * Collects the menu's item ids on the calling thread and starts the check task. Only two
     * entries can ever show the secondary icon; the rest are always hidden.
     */
    public static void updateSecondaryIconsVisibilities(Menu menu) {
        Vector<Integer> ids = new Vector<Integer>();
        for(int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            ids.add(menuItem.getItemId());
        }
        new CheckForSecondaryIcons(menu).execute(ids.toArray(new Integer[ids.size()]));
    }


    /**
     * Works out each id's icon visibility in doInBackground, off the UI thread, then applies the
     * results to the held menu in onPostExecute, which runs on the UI thread.
     */
    private static class CheckForSecondaryIcons extends AsyncTask<Integer, Object, Map<Integer, Boolean>> {

        private Menu menu;

        public CheckForSecondaryIcons(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Map<Integer, Boolean> doInBackground(Integer... entryIds) {

            Map<Integer, Boolean> results = new HashMap<Integer, Boolean>();
            // One map entry per id; a repeated id just overwrites its earlier entry with the same
            // value.
            for (int entryId : entryIds) {
                boolean displaySecondaryIcon = isDisplaySecondaryIcon(entryId);
                results.put(entryId, displaySecondaryIcon);
            }
            return results;
        }

        @Override
        protected void onPostExecute(Map<Integer, Boolean> menuIconsVisibility) {
            Log.debug(TAG_LOG, "Menu icons visibility updated");
            updateActionViews(menu, menuIconsVisibility);

        }

    }

    private static boolean isDisplaySecondaryIcon(int entryId) {

        boolean displaySecondaryIcon = false;

        switch (entryId) {
            case R.id.menuid_mainscreen_this_device:
                // The this-device entry shows its icon when either the secure stuff or the expand
                // phone attention flag is set.
                if(UIUtils.isDisplaySecureStuffAttentionIcon()
                        || UIUtils.isDisplayExpandPhoneAttentionIcon()) {
                    displaySecondaryIcon = true;
                }
                break;
            case R.id.menuid_mainscreen_my_connections:
                // While the my-connections checkbox setting is disabled, the icon stays hidden.
                // Otherwise it is shown only when no service with an imported source exists.
                if (!Controller.getInstance().getConfiguration().isMyConnectionsCheckBoxEnabled()) break;
                displaySecondaryIcon = !ServicesUtils.checkServiceWithImportedSource(Controller.getInstance());
                break;
            default: break;
        }

        return displaySecondaryIcon;
    }

    private static void updateActionViews(Menu menu, Map<Integer, Boolean> menuIconsVisibility) {

        for(int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            int menuItemId = menuItem.getItemId();

            boolean visibilityMenuIcon = false;
            // Ids missing from the map, or mapped to false, hide the icon. The containsKey check
            // also avoids unboxing a null value.
            if (menuIconsVisibility.containsKey(menuItemId) && menuIconsVisibility.get(menuItemId)) {
                visibilityMenuIcon = true;
            }

            View actionView = menuItem.getActionView();
            if(actionView != null) {
                // INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
                actionView.setVisibility(visibilityMenuIcon?View.VISIBLE:View.INVISIBLE);
            }
        }
    }
}
