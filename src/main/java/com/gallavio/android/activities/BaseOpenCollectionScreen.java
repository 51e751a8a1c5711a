/*
 * Hosts a full-screen viewer with a top toolbar and a bottom ActionMenuView bar, and hides or
 * shows both bars together with the system UI. A single tap from the image view applies either the
 * immersive flag set or the layout-only flag set. The decor view's visibility listener then reads
 * the FULLSCREEN bit, stores it in systemUiVisible and shows or hides both bars, so the bars
 * follow what the system reports rather than the tap itself. Subclasses supply the layout and the
 * current fragment, and fragments that implement ShareMenuHandler are told when the bottom menu
 * closes and after a configuration change.
 */
package com.gallavio.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.google.android.gms.R;

public abstract class BaseOpenCollectionScreen extends BasicFragmentActivity implements
        GallavioSubsamplingScaleImageView.OnSingleTapListener {

    /**
     * Starts true to match the showSystemUI call in onCreate; afterwards only the visibility
     * listener changes it, and toggleBarsVisibility reads it to pick the next flag set.
     */
    private boolean systemUiVisible = true;
    /**
     * Created by the first setupBottomBarMenu call and kept, so rebuilding the options menu does
     * not register the callback again.
     */
    private MenuPresenter.Callback mBottomMenuStateListener;
    private ActionMenuView mBottomBarView;

    public interface ShareMenuHandler {
        void openShareMenu();
        void closeShareMenu();
        boolean isShareMenuOpened();
        void setShareMenuClosedIfNeeded(Menu menu);
    }

    protected abstract int getLayoutId();
    protected abstract BasicFragment getCurrentFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupToolbars, because the toolbar and the bottom bar are looked up in
        // this layout.
        setContentView(getLayoutId());
        showSystemUI();
        setupToolbars();
        setupSystemUiVisibilityListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each options-menu build also empties the bottom bar, since setupBottomBarMenu clears its
        // items before the superclass builds the top menu.
        setupBottomBarMenu();
        return super.onCreateOptionsMenu(menu);
    }

    private void showSystemUI() {
        // Only layout flags, without FULLSCREEN or HIDE_NAVIGATION: content lays out behind the
        // bars while the bars stay visible, and the listener sees FULLSCREEN cleared and shows the
        // toolbars.
        final int NAV_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(NAV_FLAGS);
    }

    protected void setupToolbars() {
        Toolbar t = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(t);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected ActionMenuView getBottomBarMenuView() {
        return mBottomBarView;
    }

    private void setupSystemUiVisibilityListener() {
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only the FULLSCREEN bit decides: hideSystemUI sets it, so both bars hide;
                // showSystemUI leaves it clear, so both bars show.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    systemUiVisible = true;
                } else {
                    systemUiVisible = false;
                }
                showToolbars(systemUiVisible);
            }
        });
    }

    private void showToolbars(boolean systemUiVisible) {
        if (systemUiVisible) {
            getSupportActionBar().show();
            findViewById(com.gallavio.androidsync.R.id.bottomtoolbar).setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().hide();
            findViewById(com.gallavio.androidsync.R.id.bottomtoolbar).setVisibility(View.GONE);
        }
    }

    private void toggleBarsVisibility() {
        // The field is updated only through the listener, so a tap while the bars are visible
        // hides them and the next tap brings them back.
        if (systemUiVisible) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI(){
        // IMMERSIVE_STICKY keeps these flags when the user swipes the system bars in briefly, so
        // the screen stays full screen until the next single tap applies showSystemUI.
        final int FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(FLAGS);
    }

    @Override
    public void onSingleTap() {
        toggleBarsVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupToolbars();

        BasicFragment fragment = getCurrentFragment();
        if (fragment instanceof ShareMenuHandler) {
            ShareMenuHandler currentFragment = (ShareMenuHandler) fragment;
            // An open share menu is closed at once and reopened 500 ms later by a runnable posted
            // on the bottom bar view.
            if (currentFragment.isShareMenuOpened()) {
                currentFragment.closeShareMenu();
                mBottomBarView.postDelayed(
                        currentFragment::openShareMenu,
                        500);
            }
        }
    }

    protected void setupBottomBarMenu() {
        mBottomBarView = (ActionMenuView) findViewById(com.gallavio.androidsync.R.id.bottomtoolbar);
        mBottomBarView.setPopupTheme(com.gallavio.androidsync.R.style.popupMenu);

        if(mBottomMenuStateListener == null) {
            mBottomMenuStateListener = new MenuPresenter.Callback() {
                @Override
                public boolean onOpenSubMenu(MenuBuilder subMenu) {
                    return false;
                }

                @Override
                public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                    BasicFragment fragment = getCurrentFragment();
                    if (fragment instanceof ShareMenuHandler) {
                        ((ShareMenuHandler) fragment).setShareMenuClosedIfNeeded(menu);
                    }
                }
            };
            mBottomBarView.setMenuCallbacks(mBottomMenuStateListener, null);
        }

        Menu bottomMenu = mBottomBarView.getMenu();
        // Items are removed on every call, so whoever adds bottom-bar items must do so after this
        // runs.
        bottomMenu.clear();
    }
}
