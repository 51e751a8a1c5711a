/*
 * An ImageView whose drawable state carries one custom attribute for each ThumbnailState that is
 * currently true. This lets the state-list image a subclass sets choose which overlays to show.
 * Flags are kept in a lazily built map that starts with each state's default value. Every change
 * is posted to the owning activity's UI thread before the view refreshes its drawable state.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class BaseStateLayer extends ImageView implements IFullThumbStateLayer {

    private final Activity mContainerActivity;

    /**
     * Created on first access by getStatesToValue with an entry for every ThumbnailState, so
     * lookups never return null.
     */
    private Map<ThumbnailState, Boolean> statesToValue = null;

    public BaseStateLayer(Activity context) {
        super(context);

        mContainerActivity = context;
        setScaleType(ScaleType.FIT_START);
    }

    public boolean getStateValue(ThumbnailState key) {
        return getStatesToValue().get(key);
    }

    private Map<ThumbnailState, Boolean> getStatesToValue() {
        if (statesToValue == null) {
            statesToValue = new HashMap<ThumbnailState, Boolean>();
            for (ThumbnailState s : ThumbnailState.values()) {
                statesToValue.put(s, s.getDefaultValue());
            }
        }
        return statesToValue;
    }

    /**
     * Posted through runOnUiThread, so the call may come from any thread. Off the UI thread, it
     * takes effect later.
     */
    @Override
    public void setVisibility(final int visibility) {
        mContainerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseStateLayer.super.setVisibility(visibility);
            }
        });
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The attribute ids of the true states are collected first, so the extra space requested
        // from super matches the number of states merged in.
        Vector<Integer> states = new Vector<Integer>();
        for (ThumbnailState state : getStatesToValue().keySet()) {
            if (getStatesToValue().get(state)) {
                states.add(state.getAttributeId());
            }
        }
        final int[] drawableState = super.onCreateDrawableState(extraSpace + states.size());
        int[] s = new int[states.size()];
        int pos = 0;
        for (int i : states) {
            s[pos++] = i;
        }
        mergeDrawableStates(drawableState, s);
        return drawableState;
    }

    /**
     * Only a real change is applied. Turning ONGOING on starts an endless 1000 ms fade from 0 to 1
     * that reverses each cycle. Turning it off clears the animation and restores full alpha.
     * refreshDrawableState then rebuilds the drawable state through onCreateDrawableState.
     */
    public void setStateValue(final ThumbnailState state, final boolean value) {
        mContainerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getStatesToValue().get(state) != value) {
                    getStatesToValue().put(state, value);
                    if (state.equals(ThumbnailState.ONGOING)) {
                        clearAnimation();
                        if (value) {
                            Animation animation = new AlphaAnimation(0, 1);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            animation.setDuration(1000);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            startAnimation(animation);
                        } else {
                            setAlpha(1f);
                        }
                    }
                    refreshDrawableState();
                }
            }
        });
    }

    /**
     * setTranslate replaces the scale just set, so the matrix ends as the identity and the image
     * is drawn at its own size from the top-left.
     */
    public void removeScaling() {
        setScaleType(ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale(1f,1f);
        matrix.setTranslate(0f, 0f);
        setImageMatrix(matrix);
    }
}
