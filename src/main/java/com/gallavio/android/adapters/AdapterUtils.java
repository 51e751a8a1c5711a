package com.gallavio.android.adapters;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.view.MenuInflater;

public class AdapterUtils {


    /**
     * Bind the given menus to the given MenuView using a {@link MenuBuilder}
     * and a {@link PublicActionMenuPresenter}. The latter needs to be set as
     * Presenter of the given ActionMenuView
     * @param mMenuView the {@link ActionMenuView} which will contain the menu
     * @param context the context necessary to create the {@link MenuBuilder}
     *                and the {@link PublicActionMenuPresenter}
     * @param menuItemSelectedListener the listener for the menu item selection
     *                                 events, used by the MenuBuilder
     * @param menuIds the resources ids of the menus to add to the builder
     */
    public static void bindMenu(ActionMenuView mMenuView,
                                Context context,
                                MenuBuilder.Callback menuItemSelectedListener,
                                Integer ... menuIds) {

        MenuBuilder menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(menuItemSelectedListener);

        PublicActionMenuPresenter presenter = new PublicActionMenuPresenter(context);
        // Keeping a slot for the overflow button lets items that do not fit the width go to the
        // overflow menu.
        presenter.setReserveOverflow(true);
        presenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        // With no cap on the item count, the screen-width limit above alone decides how many items
        // show as actions.
        presenter.setItemLimit(Integer.MAX_VALUE);

        MenuInflater inflater = new SupportMenuInflater(context);

        // Every menu is inflated into the same builder, in the order given. With no ids, the
        // builder stays empty.
        for (int menuId : menuIds) {
            inflater.inflate(menuId, menuBuilder);
        }

        // The presenter is added only after all menus are inflated, and is set on the view before
        // the final update fills mMenuView.
        menuBuilder.addMenuPresenter(presenter, context);
        mMenuView.setPresenter(presenter);
        presenter.updateMenuView(true);
    }
}
