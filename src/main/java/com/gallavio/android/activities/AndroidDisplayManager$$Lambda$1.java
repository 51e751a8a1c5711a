/*
 * Wraps an int in a Supplier whose get() hands it to the static
 * AndroidDisplayManager._lambda$showScreenForRunnable$0 and returns that result.
 */
package com.gallavio.android.activities;

import com.gallavio.functional.Supplier;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$1 implements Supplier {
    private final int arg$1;

    private AndroidDisplayManager$$Lambda$1(int i) {
        this.arg$1 = i;
    }

    /**
     * Each call builds a new instance, because each one holds its own int.
     */
    public static Supplier lambdaFactory$(int i) {
        return new AndroidDisplayManager$$Lambda$1(i);
    }

    @Override
    @LambdaForm$Hidden
    public Object get() {
        return AndroidDisplayManager._lambda$showScreenForRunnable$0(this.arg$1);
    }
}
