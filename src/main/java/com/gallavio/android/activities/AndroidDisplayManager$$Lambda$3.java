/*
 * Holds a Controller.ScreenID and calls the static AndroidDisplayManager._lambda$getScreenClass$2
 * on it only when get() runs, returning the result typed as Object.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.functional.Supplier;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$3 implements Supplier {
    private final Controller.ScreenID arg$1;

    private AndroidDisplayManager$$Lambda$3(Controller.ScreenID screenID) {
        this.arg$1 = screenID;
    }

    /**
     * Each call builds a fresh instance bound to the given ScreenID.
     */
    public static Supplier lambdaFactory$(Controller.ScreenID screenID) {
        return new AndroidDisplayManager$$Lambda$3(screenID);
    }

    @Override
    @LambdaForm$Hidden
    public Object get() {
        return AndroidDisplayManager._lambda$getScreenClass$2(this.arg$1);
    }
}
