/*
 * Hosts one preview fragment for the pic of the day and routes bottom-bar and toolbar menu actions
 * to it. On creation it reuses the fragment the FragmentManager restored under its tag, or adds a
 * new one to the preview container. When the options menu is built, the fragment fills the bottom
 * bar menu, and each item's click goes back to the fragment. The bottom bar setup relies on the
 * fragment field that onCreate assigns.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.lang.ref.WeakReference;

public class PicOfTheDayItemPreviewerScreen extends BaseOpenCollectionScreen {

    private static final String TAG_LOG = PicOfTheDayItemPreviewerScreen.class.getSimpleName();

    private static final String PIC_OF_THE_DAY_PREVIEW_FRAGMENT_TAG =
            PicOfTheDayPreviewFragment.class.getName();

    private PicOfTheDayPreviewFragment previewFragment;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug(TAG_LOG, () -> "Created PicOfTheDayPreview screen");

        FragmentManager fm = getSupportFragmentManager();

        // Looking up by tag first means that after the activity is recreated the restored fragment
        // is reused, and a second instance is not stacked in the container.
        previewFragment = (PicOfTheDayPreviewFragment) fm
                .findFragmentByTag(PIC_OF_THE_DAY_PREVIEW_FRAGMENT_TAG);

        if (previewFragment == null) {
            previewFragment = PicOfTheDayPreviewFragment.getNewInstance();

            fm.beginTransaction()
                    .replace(R.id.preview_fragment_container, previewFragment,
                            PIC_OF_THE_DAY_PREVIEW_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bottom bar is rebuilt each time the options menu is created, so its items follow the
        // fragment's current bottom menu resource.
        setupBottomBarMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_preview_pic_of_the_day;
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        return previewFragment;
    }

    @Override
    protected void setupBottomBarMenu() {
        super.setupBottomBarMenu();
        Menu bottomMenu = getBottomBarMenuView().getMenu();

        // The fragment inflates its own items here and keeps the menu so that it can later open or
        // close its share submenu.
        previewFragment.onCreateBottomOptionsMenu(bottomMenu, getMenuInflater());

        // Weak reference so the menu listeners do not keep the fragment alive
        WeakReference<PicOfTheDayPreviewFragment> reference =
                new WeakReference<>(previewFragment);

        for (int i = 0; i < bottomMenu.size(); i++) {
            MenuItem menuItem = bottomMenu.getItem(i);

            // Clicks go to the fragment's onOptionsItemSelected. Once the fragment has been
            // collected, the listener returns false, so the click counts as unhandled.
            menuItem.setOnMenuItemClickListener(menuItem1 -> {
                PicOfTheDayPreviewFragment fragment = reference.get();

                return fragment != null ? fragment.onOptionsItemSelected(menuItem1) : false;
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar up/home button acts like the system back button, and the method reports
            // it as handled.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID;
    }
}
