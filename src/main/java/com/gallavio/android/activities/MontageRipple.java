/*
 * Shows the montage play button inside the given view, makes a click play the montage, and starts
 * a ripple animation behind the button. An RxJava timer stops the ripple after eight seconds. The
 * timer waits on the io scheduler and delivers on the main thread, where view calls must run. The
 * returned Disposable lets the caller cancel the pending stop, for example when the view goes
 * away.
 */
package com.gallavio.android.activities;

import android.view.View;
import android.widget.ImageButton;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.util.Log;
import com.skyfishjy.library.RippleBackground;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class MontageRipple {

    /**
     * Value is in milliseconds, matching the TimeUnit passed to the timer.
     */
    private static final int RIPPLE_ANIMATION_DURATION = 8000;

    private static final String TAG_LOG = MontageRipple.class.getSimpleName();

    public static Disposable showButtonWithRipple(View view, MontagePlayer montagePlayer) {
        ImageButton playMontageButton = view.findViewById(R.id.cover_items_play_montage);
        playMontageButton.setVisibility(View.VISIBLE);

        playMontageButton.setOnClickListener((e) -> montagePlayer.playMontage());
        enableRippleAnimation(view);

        return Observable.timer(RIPPLE_ANIMATION_DURATION, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (l) -> {
                            disableRippleAnimation(view);
                        },
                        (t) -> {
                            Log.error(TAG_LOG, () -> "error adding ripple to montage button", t);
                        }
                );
    }

    private static void enableRippleAnimation(View view) {
        RippleBackground rippleBackground = view.findViewById(R.id.montage_play_ripple);
        rippleBackground.setVisibility(View.VISIBLE);
        rippleBackground.startRippleAnimation();
    }

    private static void disableRippleAnimation(View view) {
        RippleBackground rippleBackground = view.findViewById(R.id.montage_play_ripple);
        // Only the animation stops; the ripple view stays VISIBLE as set by enableRippleAnimation.
        rippleBackground.stopRippleAnimation();
    }

}
