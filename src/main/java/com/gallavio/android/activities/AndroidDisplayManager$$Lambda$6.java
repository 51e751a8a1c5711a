/*
 * A Supplier with no state whose get() returns
 * AndroidDisplayManager._lambda$isNotificationActive$5().
 */
package com.gallavio.android.activities;

import com.gallavio.functional.Supplier;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$6 implements Supplier {
    private static final AndroidDisplayManager$$Lambda$6 instance = new AndroidDisplayManager$$Lambda$6();

    private AndroidDisplayManager$$Lambda$6() {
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
        return AndroidDisplayManager._lambda$isNotificationActive$5();
    }
}
