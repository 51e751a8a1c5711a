/*
 * A Supplier with no state whose get() returns
 * AndroidDisplayManager._lambda$hideAllNotifications$4().
 */
package com.gallavio.android.activities;

import com.gallavio.functional.Supplier;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$5 implements Supplier {
    private static final AndroidDisplayManager$$Lambda$5 instance = new AndroidDisplayManager$$Lambda$5();

    private AndroidDisplayManager$$Lambda$5() {
    }

    /**
     * Every call returns the same shared instance, so callers must not expect distinct objects.
     */
    public static Supplier lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object get() {
        return AndroidDisplayManager._lambda$hideAllNotifications$4();
    }
}
