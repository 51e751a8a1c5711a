/*
 * Maps share services to Android menu item ids and back, and fills a share menu's submenu.
 * getMenuId turns a service name into an id through the static table, and getServiceNameFromMenuId
 * scans that table in reverse, which is how findShareOptionFromMenuId picks the option behind a
 * tapped item. setupShareMenu adds one item per option, then two fixed items, then tints every
 * submenu icon.
 */
package com.gallavio.android;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.services.ExternalServiceUtils;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.services.Service;

import java.util.HashMap;
import java.util.Set;

public class ShareSubmenuHelper {

    private ShareSubmenuHelper() {
    }

    /**
     * Keys must match getServiceName exactly, since lookups use equals on the name; the table is
     * filled once when the class loads.
     */
    private static final HashMap<String, Integer> menuIdFromServiceName = new HashMap<String, Integer>();
    static {
        menuIdFromServiceName.put("facebook", R.id.menuid_sent_to_facebook);
        menuIdFromServiceName.put("flickr", R.id.menuid_sent_to_flickr);
        menuIdFromServiceName.put("mail", R.id.menuid_share_via_email);
        menuIdFromServiceName.put("mms", R.id.menuid_share_via_mms);
        menuIdFromServiceName.put("picasa", R.id.menuid_sent_to_picasa);
        menuIdFromServiceName.put("twitter", R.id.menuid_sent_to_twitter);
        menuIdFromServiceName.put("youtube", R.id.menuid_sent_to_youtube);
    }

    public static int getMenuId(Service service) {
        String serviceName = service.getServiceName();
        if (menuIdFromServiceName.containsKey(serviceName)) {
            return menuIdFromServiceName.get(serviceName);
        } else {
            // Any name missing from the table, such as an unlisted service, falls back to the
            // generic share id, so such options can share one id and cannot be mapped back to an
            // option.
            return R.id.menuid_share;
        }
    }

    /**
     * Finds the ShareDialogOption in the options array whose service is associated with the
     * give menuId.
     * @param options The options array
     * @param menuId The menuId associated to the service we want to find
     * @return a valid ShareDialogOption or null in case the option is not found.
     */
    public static ShareDialogOption findShareOptionFromMenuId(ShareDialogOption[] options, int menuId) {
        // A null name means the id is not in the table, so no option can match.
        String serviceName = getServiceNameFromMenuId(menuId);
        if (serviceName != null) {
            for (ShareDialogOption option : options) {
                if (option.getService().getServiceName().equals(serviceName)) {
                    return option;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Scans all seven entries and returns the first name whose id matches, or null for ids not in
     * the table, such as menuid_share, menuid_share_via or menuid_get_link.
     */
    public static String getServiceNameFromMenuId(int menuId) {
        Set<String> serviceNames = menuIdFromServiceName.keySet();
        for (String name : serviceNames) {
            // The map value is an Integer compared with an int, so it is unboxed and compared by
            // value.
            if (menuIdFromServiceName.get(name) == menuId) {
                return name;
            }
        }
        return null;
    }

    public static void setupShareMenu(MenuItem shareMenu, ShareDialogOption[] shareOptions, Context c) {
        for (ShareDialogOption shareOption : shareOptions) {
            int subMenuId = getMenuId(shareOption.getService());
            String serviceName = shareOption.getService().getServiceName();
            MenuItem submenuItem = shareMenu.getSubMenu().add(Menu.NONE, subMenuId, Menu.NONE, shareOption.getDescription());
            submenuItem.setIcon(getServiceDrawableId(serviceName));
        }

        // With Menu.NONE as the order, these two items follow the per-service items.
        shareMenu.getSubMenu().add(Menu.NONE, R.id.menuid_share_via, Menu.NONE,
                Controller.getInstance().getLocalization().getLanguage("share_via")).setIcon(R.drawable.ic_share_via_email);

        shareMenu.getSubMenu().add(Menu.NONE, R.id.menuid_get_link, Menu.NONE,
                Controller.getInstance().getLocalization().getLanguage("share_get_link")).setIcon(R.drawable.shared_link_icon);

        int iconColor = ResourcesCompat.getColor(c.getResources(), R.color.share_submenu_icons_color, null);
        // Tints every item in the submenu, including any that were there before this call.
        for (int i = 0; i < shareMenu.getSubMenu().size(); i++) {
            ColorFilters.tintMenuIcon(shareMenu.getSubMenu().getItem(i), iconColor);
        }
    }

    private static int getServiceDrawableId(String serviceName) {
         return ExternalServiceUtils.getServiceIconId(serviceName);
    }
}
