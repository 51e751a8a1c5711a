/*
 * Keeps every state layer created through its factory methods and forwards each interface call,
 * plus setVisibility, to all of them in creation order. Each layer applies a call by its own
 * rules, so one call can change different flags on different layers. Layers created elsewhere are
 * not affected.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class StateLayerWrapper implements IFullThumbStateLayer {
    /**
     * Layers are only ever added, so every layer created here stays referenced and receives each
     * later call.
     */
    private final List<BaseStateLayer> mStateLayerList = new ArrayList<BaseStateLayer>();

    /**
     * Creating a layer registers it here before returning it, so the caller only has to add it to
     * a view hierarchy.
     */
    public BaseStateLayer createCloudOperationStateLayer(Activity context) {
        CloudOperationStateLayer layer = new CloudOperationStateLayer(context);
        mStateLayerList.add(layer);
        return layer;
    }

    public BaseStateLayer createXCloudStateLayer(Activity context) {
        XCloudStatesLayer layer = new XCloudStatesLayer(context);
        mStateLayerList.add(layer);
        return layer;
    }

    public BaseStateLayer createFullStateLayer(Activity context) {
        FullStatesLayer layer = new FullStatesLayer(context);
        mStateLayerList.add(layer);
        return layer;
    }

    /**
     * Each layer posts the change to its activity's UI thread, so this may be called from any
     * thread.
     */
    public void setVisibility(int visibility) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setVisibility(visibility);
        }
    }

    @Override
    public void setOngoing(boolean enabled) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setOngoing(enabled);
        }
    }

    @Override
    public void setOverQuota(boolean enabled) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setOverQuota(enabled);
        }
    }

    @Override
    public void setToDownload(boolean enabled) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setToDownload(enabled);
        }
    }

    @Override
    public void setToUpload(boolean enabled) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setToUpload(enabled);
        }
    }
    @Override
    public void setIsFacebook(boolean value) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setIsFacebook(value);
        }
    }
    @Override
    public void setIsDropbox(boolean value) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setIsDropbox(value);
        }
    }

    @Override
    public void setIsGmail(boolean value) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setIsGmail(value);
        }
    }
    @Override
    public void setIsInstagram(boolean value) {
        for (BaseStateLayer state : mStateLayerList) {
            state.setIsInstagram(value);
        }
    }

    /**
     * A layer that does not track a flag ignores that part of the reset.
     */
    @Override
    public void resetMarks() {
        for (BaseStateLayer state : mStateLayerList) {
            state.resetMarks();
        }
    }

    @Override
    public void disableMarks() {
        for (BaseStateLayer state : mStateLayerList) {
            state.disableMarks();
        }
    }

    @Override
    public void accessDeniedMarks() {
        for (BaseStateLayer state : mStateLayerList) {
            state.accessDeniedMarks();
        }
    }

    @Override
    public void localOnlyMarks() {
        for (BaseStateLayer state : mStateLayerList) {
            state.localOnlyMarks();
        }
    }

    /**
     * Layers that start the animation also set their own to-upload flag.
     */
    @Override
    public void enableUploadAnimation(boolean enable){
        for (BaseStateLayer state : mStateLayerList) {
            state.enableUploadAnimation(enable);
        }
    }

    @Override
    public void enableDownloadAnimation(boolean enable){
        for (BaseStateLayer state : mStateLayerList) {
            state.enableDownloadAnimation(enable);
        }
    }
}
