/*
 * Looks up the id of an item near the pic of the day and hands it to a caller's callback.
 * getIdOfItemNearPicOfTheDay wraps the blocking manager call in a Maybe that runs on an IO thread,
 * and internalHandleGoToDate moves the result to the Android main thread before calling the
 * callback. A failed lookup produces no id, so the callback is simply not called.
 */
package com.gallavio.android.controller.picoftheday;

import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.functional.Consumer;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PicOfTheDayGoToDateController {
    private static final String TAG_LOG = PicOfTheDayGoToDateController.class.getSimpleName();

    private final PicOfTheDayManager picOfTheDayManager;

    private PicOfTheDayGoToDateController(PicOfTheDayManager picOfTheDayManager) {
        this.picOfTheDayManager = picOfTheDayManager;
    }

    public static PicOfTheDayGoToDateController getNewInstance() {
        return new PicOfTheDayGoToDateController(PicOfTheDayManager.getNewInstance());
    }

    /**
     * postAction may be null, and it only runs if the lookup produces an id.
     */
    public void handleGoToDate(Consumer<Long> postAction) {
        try {
            internalHandleGoToDate(postAction);
        } catch (Exception e) {
            // This catch only covers failures while building or subscribing the chain, because
            // lookup errors are handled inside the Maybe.
            Log.error(TAG_LOG, () -> "Error in go to date logic");
        }
    }

    private void internalHandleGoToDate(Consumer<Long> postAction) {
        getIdOfItemNearPicOfTheDay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (postAction != null) {
                        postAction.accept(aLong);
                    }
                }, throwable -> Log.error(TAG_LOG, () -> "Error handling 'go to date' for pic of the day"));
    }

    /**
     * The Maybe emits the item id on success and completes empty on any exception, so callers see
     * either one id or nothing.
     */
    private Maybe<Long> getIdOfItemNearPicOfTheDay() {
        Maybe<Long> maybe =
                Maybe.create(e -> {
                    try {
                        long itemId = picOfTheDayManager.getIdOfItemNearPicOfTheDay();
                        e.onSuccess(itemId);
                    } catch (Exception e1) {
                        // Completing instead of signalling an error means a failed lookup never
                        // reaches the subscriber's error handler and just skips the callback.
                        e.onComplete();
                    }
                });

        // subscribeOn keeps the manager call off the main thread, and the observeOn in
        // internalHandleGoToDate brings the result back to it.
        return maybe.subscribeOn(Schedulers.io());
    }

}
