package com.gallavio.android.cast;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Cast;

/**
 * Shows or hides the cast button of a menu (the item media_route_menu_item_chromecast, whose
 * action provider is a media route button).
 */
public class MenuCastController {

    /**
     * Sets up the cast item of the menu when casting is possible, and hides it otherwise.
     *
     * @return the cast item, or null if the menu has none
     */
    public static MenuItem changeMenuVisibility(Menu menu, Cast cast) {
        MenuItem item = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (item == null) {
            return null;
        }
        boolean allowed = cast != null && cast.isOperationAllowed();
        if (allowed && cast instanceof ChromecastController) {
            ChromecastController chromecast = (ChromecastController) cast;
            Object provider = MenuItemCompat.getActionProvider(item);
            MediaRouteSelector selector = chromecast.getmMediaRouteSelector();
            if (provider instanceof MediaRouteActionProvider && selector != null) {
                ((MediaRouteActionProvider) provider).setRouteSelector(selector);
                ((MediaRouteActionProvider) provider).setDialogFactory(chromecast.getMediaRouteDialog());
            }
        }
        item.setVisible(allowed);
        return item;
    }

    /**
     * Removes the cast item from the menu, if it has one.
     */
    public static void removeCastMenuItem(Menu menu) {
        menu.removeItem(R.id.media_route_menu_item_chromecast);
    }

    /**
     * @return true if the item is the cast item
     */
    public static boolean isCastMenuItem(MenuItem menuItem) {
        return menuItem.getItemId() == R.id.media_route_menu_item_chromecast;
    }
}
