package com.gallavio.android.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WidgetController;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;

/**
 * A Fragment for which the UI presented on the screen can be represented by a Widget.
 */
public class BasicFragment extends Fragment implements Widget {

    private WidgetController widgetController;

    private boolean visibleToUser;

    /**
     * Cached activity, so getContainerActivity still answers after the fragment is detached, until
     * destroy clears it.
     */
    private Activity activity;

    protected Monitor monitor;

    public final boolean isVisibleToUser() {
        return visibleToUser;
    }

    public void setWidgetController(WidgetController widgetController) {
        this.widgetController = widgetController;
    }

    public WidgetController getWidgetController() {
        return widgetController;
    }

    /**
     * @return the screen where the widget is placed. If the widget is
     * embedded in a Dashboard the container will tupically be a Dashboard.
     */
    @Override
    public Object getContainerUiScreen() {
        return getContainerActivity();
    }

    public AppCompatActivity getContainerActivity() {
        // The live activity is preferred and the cached one is the fallback. The result is null
        // before attach, or after destroy when the fragment is not attached.
        if (getActivity() != null) {
            activity = getActivity();
        }
        return (AppCompatActivity) activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Method triggered when the screen with the widget is resumed in order to notify the
     * widget controller.
     */
    @Override
    public void resume() {
        if (widgetController != null) {
            widgetController.onResume(this);
        }
    }

    /**
     * Method triggered when the screen with the widget is paused in order to notify the
     * widget controller.
     */
    @Override
    public void pause() {
        if (widgetController != null) {
            widgetController.onPause();
        }

         // The monitor is told even when there is no widget controller. The cached activity must
         // implement Screen, or this cast fails.
         getMonitor().onActivityPaused((Screen)activity);
    }

    @Override
    public void destroy() {
        if(widgetController != null) {
            widgetController.onDestroy();
        }
        // After this, getContainerActivity returns null unless getActivity still returns one.
        activity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Mirrored so isVisibleToUser can be read directly.
        visibleToUser = isVisibleToUser;
    }

    protected Monitor getMonitor() {
        return Controller.getInstance().getMonitor();
    }
}
