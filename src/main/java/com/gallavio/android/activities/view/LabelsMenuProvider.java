/*
 * Builds the context menu for a single label. It picks groups of menu resources by the label's
 * origin and type, and inflates them in order into either an activity's options menu or a
 * standalone MenuBuilder shown through an action-menu presenter. It then retitles the shared items
 * by label type and shows or hides items based on the collaborative feature flag, the label's
 * sharing state and montage support. Row menus route item selections through a callback to
 * CommonLabelActions, while activity menus leave selection handling to the activity. Montage
 * support comes from one observable that is created once per provider and reused.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.CommonLabelActions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LabelsMenuProvider {
    private static final String TAG_LOG = LabelsMenuProvider.class.getSimpleName();
    /**
     * LABEL_MENU_ITEMS and LABEL_MENU_ITEM_TITLES are parallel arrays: updateMenuItemsAccordingly
     * pairs index i of one with index i of the other, so both must keep the same length and order.
     */
    private static final int[] LABEL_MENU_ITEMS = {
            R.id.menu_label_rename,
            R.id.menu_label_delete,
            R.id.menu_label_share
    };
    private static final String[] LABEL_MENU_ITEM_TITLES = {
            "label_view_menu_rename",
            "label_view_menu_delete",
            "label_menu_share"
    };

    private Context context;
    private final Label label;
    private CommonLabelActions commonLabelActionsController;
    private boolean isLabelSharingAvailable;
    /**
     * Created lazily by getMontageFeatureObservable and kept, so later menu builds on this
     * provider replay the last known support value instead of asking MontagesFeatureCompat again.
     */
    private Observable<Boolean> montageFeatureActive;

    public LabelsMenuProvider(Context context, Label label, CommonLabelActions commonLabelActionsController, boolean isLabelSharingAvailable) {
        this.context = context;
        this.label = label;
        this.commonLabelActionsController = commonLabelActionsController;
        this.isLabelSharingAvailable = isLabelSharingAvailable;
    }

    /**
     * Dynamically adds the label menu items to the given activity menu
     *
     * @param menu  Menu to be updated.
     * @param labelForMenu  Label associated with the menu
     */
    public void inflateActivityMenu(Menu menu, Label labelForMenu) {
        // Uses the label passed in here for the menu choice and titles, while the visibility
        // updates read the constructor's label field.
        List<LabelMenu> labelMenus = getMenuOptions(labelForMenu.getLabelType());

        menuInflate(labelMenus, menu, getMenuActivityInflater());
        updateMenuItemsAccordingly(menu, labelForMenu.getLabelType());

        // The montage item is dropped after the update pass, so the activity menu never contains
        // it, even for gallery labels whose group list included it.
        menu.removeItem(R.id.menu_label_play_montage);
    }

    private void updateMenuItemsAccordingly(Menu menu, String labelType) {
        Localization localization = Controller.getInstance().getLocalization();
        // Each title is looked up from a base key plus the label type as suffix, for example
        // "label_view_menu_rename" with "gallery". Items whose group was not inflated, such as
        // share when sharing is unavailable, are not found and are skipped.
        for (int i = 0; i < LABEL_MENU_ITEMS.length; i++) {
            MenuItem menuItem = menu.findItem(LABEL_MENU_ITEMS[i]);

            if (menuItem != null) {
                menuItem.setTitle(localization.getLanguageWithSuffixes(LABEL_MENU_ITEM_TITLES[i], labelType));
            }
        }

        // Each of these updates touches only its own item id, so their order does not change the
        // result.
        updateCollaborativeLabelMenu(menu);
        updateAddItemsForJoinedLabel(menu);
        updateMontagesLabelMenu(menu);
        updateRemoveShareMenu(menu);
    }

    private void updateMontagesLabelMenu(Menu menu) {
        MenuItem montageMenu = menu.findItem(R.id.menu_label_play_montage);
        if (montageMenu != null) {
            // The item first receives false from startWith and is hidden until support is
            // confirmed. It then follows later values on the main thread, and errors are only
            // logged, leaving the last visibility in place.
            getMontageFeatureObservable()
                    .takeUntil(b -> montageMenu == null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> montageMenu.setVisible(b),
                            t -> Log.error(TAG_LOG, () -> "error changing visibility of montage feature", t)
                    );
        }
    }

    private Observable<Boolean> getMontageFeatureObservable() {
        // distinctUntilChanged skips repeated values, so setVisible runs only on real changes.
        // cache shares one upstream subscription and replays past values to every later menu that
        // subscribes.
        if (montageFeatureActive == null) {
            montageFeatureActive = new MontagesFeatureCompat()
                    .isMontageFeatureSupported()
                    .startWith(false)
                    .distinctUntilChanged()
                    .cache();
        }
        return montageFeatureActive;
    }

    /*
        Hide the 'view members' action when the requirements of the feature are not currently fulfilled
     */
    private void updateCollaborativeLabelMenu(Menu menu) {
        boolean isFeatureEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();

        boolean collaborativeAllowed;
        // For DEFAULT-origin labels, "view members" needs the label to have been shared. For any
        // other origin, it needs the origin to be SHARED. Both cases also require the
        // collaborative feature flag.
        if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            collaborativeAllowed = isFeatureEnabled && label.haveBeenShared();
        } else {
            collaborativeAllowed = isFeatureEnabled && label.getOrigin().equals(Labels.Origin.SHARED.toString());
        }

        MenuItem menuViewMembers = menu.findItem(R.id.menu_label_view_members);
        if (menuViewMembers != null) {
            menuViewMembers.setVisible(collaborativeAllowed);
        }
    }

    private void updateAddItemsForJoinedLabel(Menu menu) {
        // Only joined (SHARED) labels have "add to" changed, shown only for collaborative labels
        // with the feature enabled. For other origins the item keeps its inflated visibility.
        if (label.getOrigin().equals(Labels.Origin.SHARED.toString())) {

            boolean isFeatureEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();
            boolean allowed = isFeatureEnabled && label.isCollaborative();

            MenuItem menuDisable = menu.findItem(R.id.menu_label_addto);
            if (menuDisable != null) {
                menuDisable.setVisible(allowed);
            }

        }
    }

    private void updateRemoveShareMenu(Menu menu) {
        boolean isFeatureEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();
        // "Remove share" is shown only when the feature is enabled and the label has been shared,
        // whatever the label's origin.
        boolean allowed = isFeatureEnabled && label.haveBeenShared();

        MenuItem menuDisable = menu.findItem(R.id.menu_label_remove_share);
        if (menuDisable != null) {
            menuDisable.setVisible(allowed);
        }
    }

    @NonNull
    private List<LabelMenu> getMenuOptions(String labelType) {
        List<LabelMenu> menus = null;
        try {
            menus = new ArrayList<>();
            // Joined labels get the joined group, plus montage play for gallery, and never the
            // shareable group, even if sharing is available. For own labels of type gallery with
            // sharing available, the list is SHAREABLE, MONTAGE_PLAY, CHANGE_COVER, COMMON. For
            // docs or music it is SHAREABLE, COMMON. Other types get only SHAREABLE, or nothing.
            if (label != null &&
                    Labels.Origin.from(label.getOrigin()) == Labels.Origin.SHARED) {
                menus.add(LabelMenu.JOINED_MENU);
                if("gallery".equals(labelType)){
                    menus.add(LabelMenu.MONTAGE_PLAY_MENU);
                }
            } else {
                if (isLabelSharingAvailable) {
                    menus.add(LabelMenu.SHAREABLE_MENU);
                }

                // A null labelType makes this string switch throw, which lands in the catch below.
                switch (labelType) {
                    case "gallery":
                        menus.add(LabelMenu.MONTAGE_PLAY_MENU);
                        menus.add(LabelMenu.CHANGE_COVER_MENU);
                        menus.add(LabelMenu.COMMON_MENU);
                        break;
                    case "docs":
                    case "music":
                        menus.add(LabelMenu.COMMON_MENU);
                }
            }
        }catch (Exception ex){
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error getting the menu of the label", ex);
            }
            // Any failure returns null instead of a partial list, and menuInflate treats null as
            // nothing to inflate.
            menus = null;
        }

        return menus;
    }

    public PublicActionMenuPresenter inflateLabelRowMenu(String labelType, int maxIcons) {
        MenuBuilder menuBuilder = new MenuBuilder(context);
        // The builder is not tied to an activity, so selections reach only this callback. With no
        // controller the callback is null, and item selections have no effect here.
        menuBuilder.setCallback(getLabelRowMenuCallback(label));

        final PublicActionMenuPresenter presenter =
                new PublicActionMenuPresenter(context);
        // The presenter reserves an overflow slot and limits action icons by both the screen width
        // in pixels and maxIcons.
        presenter.setReserveOverflow(true);
        presenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        presenter.setItemLimit(maxIcons);

        MenuInflater menuInflater = getMenuRowInflater();
        List<LabelMenu> labelMenus = getMenuOptions(labelType);

        menuInflate(labelMenus, menuBuilder, menuInflater);

        updateMenuItemsAccordingly(menuBuilder, labelType);
        // The presenter is attached only after inflation and the visibility updates, so it sees
        // the final item set.
        menuBuilder.addMenuPresenter(presenter, context);

        return presenter;
    }

    private MenuBuilder.Callback getLabelRowMenuCallback(
            final Label label) {
        // Returns true for every id handled below and false for any other id. Each action receives
        // the label captured when the callback was built.
        return commonLabelActionsController == null ? null : new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                boolean itemHandled = true;
                switch (menuItem.getItemId()) {
                    case R.id.menu_label_setcover:
                        commonLabelActionsController.setCoverLaunchPicker(label);
                        break;
                    case R.id.menu_label_addto:
                        commonLabelActionsController.addToLaunchPicker(label);
                        break;
                    case R.id.menu_label_rename:
                        commonLabelActionsController.promptLabelName(label);
                        break;
                    case R.id.menu_label_delete:
                        commonLabelActionsController.removeLabel(label);
                        break;
                    case R.id.menu_label_view_members:
                        // Opens the members screen through the display manager, passing the label
                        // id under the "EXTRA_LABEL_ID" key.
                        Map<String, Object> m = new Hashtable<>();
                        m.put("EXTRA_LABEL_ID", label.getId());
                        Controller.getInstance().getDisplayManager().showScreen(
                                Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, m);
                        break;
                    case R.id.menu_label_remove_share:
                        commonLabelActionsController.removeShareLabel(label);
                        break;
                    case R.id.menu_label_share:
                        commonLabelActionsController.shareLabel(label);
                        break;
                    case R.id.menu_label_share_via:
                        commonLabelActionsController.shareLink(label);
                        break;
                    case R.id.menu_label_get_link:
                        commonLabelActionsController.getLink(label);
                        break;
                    case R.id.menu_label_play_montage:
                        commonLabelActionsController.playLabelMontage(label);
                        break;
                    default:
                        itemHandled = false;
                        break;
                }
                return itemHandled;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        };
    }

    private void menuInflate(List<LabelMenu> labelMenus, Menu menu, MenuInflater inflater) {
        if(labelMenus != null) {
            for (LabelMenu labelMenu : labelMenus) {
                // Each resource is appended into the same menu, so item order follows the order of
                // the list.
                inflater.inflate(labelMenu.getMenuId(), menu);
            }
        }
    }

    private MenuInflater getMenuRowInflater() {
        return new SupportMenuInflater(context);
    }

    private MenuInflater getMenuActivityInflater() {
        // Requires the context to be an Activity; any other context fails this cast with a
        // ClassCastException.
        return ((Activity) context).getMenuInflater();
    }

    /**
     * Maps each group of menu items to the XML menu resource that defines it.
     */
    private enum LabelMenu {
        COMMON_MENU(R.menu.menu_editable_label_view),
        SHAREABLE_MENU(R.menu.menu_editable_shareable_label_view),
        CHANGE_COVER_MENU(R.menu.menu_albums_editable_label_view),
        MONTAGE_PLAY_MENU(R.menu.menu_play_montage_label_view),
        JOINED_MENU(R.menu.menu_joined_label);

        private int menuId;

        LabelMenu(int id) {
            menuId = id;
        }

        public int getMenuId() {
            return menuId;
        }
    }
}
