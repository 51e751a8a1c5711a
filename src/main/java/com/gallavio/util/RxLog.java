/*
 * Supplies RxJava 2 transformers, applied with compose(), that log stream events through Log under
 * a caller-given tag while passing every item and error through unchanged.
 */
package com.gallavio.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;

public class RxLog {

    /**
     * Debug-logs each item through its toString(), and also each error and the completion.
     */
    public static <T> ObservableTransformer<T, T> log(String tag) {
        return upstream -> upstream
                .doOnNext(o -> Log.debug(tag+" RxLog onNext:", o.toString()))
                .doOnError(throwable -> Log.debug(tag + " RxLog onError:", throwable.toString()))
                .doOnComplete(() -> Log.debug(tag + "RxLog conCompleted", ""));
    }

    /**
     * doOnError only observes, so after being logged the error still reaches downstream
     * subscribers.
     */
    public static <T> ObservableTransformer<T, T> error(String tag) {
        return upstream -> upstream
            .doOnError(throwable -> Log.error(tag + " RxLog onError:", throwable.getMessage(), throwable));
    }

    /**
     * Logs the fixed message in place of the throwable's own message.
     */
    public static <T> ObservableTransformer<T, T> error(String tag, String message) {
        return upstream -> upstream
            .doOnError(throwable -> Log.error(tag + " RxLog onError:", message, throwable));
    }

    /**
     * The Single variants below follow the same two patterns for Single streams.
     */
    public static <T> SingleTransformer<T, T> singleError(String tag) {
        return upstream -> upstream
                .doOnError(throwable -> Log.error(tag + " RxLog onError:", throwable.getMessage(), throwable));
    }

    public static <T> SingleTransformer<T, T> singleError(String tag, String message) {
        return upstream -> upstream
                .doOnError(throwable -> Log.error(tag + " RxLog onError:", message, throwable));
    }
}
