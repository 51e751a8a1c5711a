/*
 * Shows a source plugin's selective upload widget as a fragment. showWidgetPlatform passes this
 * controller, as a FragmentGenerator, to FragmentHelper together with a fixed fragment id.
 * createFragment and getFragmentTag answer for that id by building the fragment from the plugin's
 * widget and tagging it with the plugin's tag. The screen must be a FragmentActivity and the
 * widget a Fragment, or the casts throw ClassCastException.
 */
package com.gallavio.android.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;

public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController implements FragmentGenerator {

    private final static String TAG_LOG = AndroidSelectiveUploadScreenController.class.getSimpleName();

    /**
     * The one id that links showWidgetPlatform to the two generator callbacks; for any other id
     * both callbacks return null.
     */
    private static final int SELECTIVE_UPLOAD_FRAGMENT_ID = 1000;

    public AndroidSelectiveUploadScreenController (SelectiveUploadScreen selectiveUploadScreen,
                                                  Controller controller,
                                                  SourcePlugin sourcePlugin) {
        super(selectiveUploadScreen, controller, sourcePlugin);
    }

    @Override
    public Fragment createFragment(int fragmentId) {
        if (fragmentId == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            // The widget the plugin creates is cast straight to Fragment, so it must be one.
            Widget widget = getSourcePlugin().createSourceSelectiveUploadWidget();
            return (Fragment)widget;
        }
        return null;
    }

    @Override
    public String getFragmentTag(int fragmentId) {
        String fragmentTag = null;
        if (fragmentId == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            RefreshablePlugin refreshablePlugin = getSourcePlugin();
            // A null plugin gives a null tag instead of an exception.
            if (refreshablePlugin != null) {
                fragmentTag = refreshablePlugin.getTag();
            }
        }
        return fragmentTag;
    }

    @Override
    protected Widget showWidgetPlatform() {
        FragmentActivity fragmentActivity = (FragmentActivity)screen;
        Fragment fragment = FragmentHelper.showFragment(SELECTIVE_UPLOAD_FRAGMENT_ID, this, fragmentActivity);
        // The fragment the helper shows is handed back as a Widget.
        return (Widget)fragment;
    }
}
