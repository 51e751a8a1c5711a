/*
 * Keeps a MontagePlayer's montage feature visibility in step with whether the feature is
 * supported, until onDestroy disposes the subscription.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class MontagePlayerController {

    private static final String TAG_LOG = MontagePlayerController.class.getSimpleName();

    CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MontagePlayer montagePlayer;

    public MontagePlayerController(MontagePlayer montagePlayer) {
        this.montagePlayer = montagePlayer;
        setupMontageButton();
    }

    private void setupMontageButton() {
        // The stream starts with false, so the feature shows as hidden first. distinctUntilChanged
        // drops repeated values, and results arrive on the Android main thread. An error is logged
        // and ends the subscription.
        compositeDisposable.add(
                new MontagesFeatureCompat().isMontageFeatureSupported()
                        .startWith(Boolean.FALSE)
                        .distinctUntilChanged()
                        .doOnNext(b -> Log.debug(TAG_LOG, "received montage feature status change: " + b))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((active) -> {
                                    montagePlayer.showMontageFeature(active);
                                }, t -> Log.error(TAG_LOG, "error listening to montage feature observable", t)
                        )
        );
    }

    public void onDestroy() {
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        // Dropping the player reference after disposal keeps the controller from holding the UI
        // callback.
        montagePlayer = null;
    }
}
