/*
 * A Runnable that binds one AndroidDisplayManager and one String, then calls that manager's
 * _lambda$showMessage$3 with the string when run.
 */
package com.gallavio.android.activities;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$4 implements Runnable {
    private final AndroidDisplayManager arg$1;
    private final String arg$2;

    private AndroidDisplayManager$$Lambda$4(AndroidDisplayManager androidDisplayManager, String str) {
        this.arg$1 = androidDisplayManager;
        this.arg$2 = str;
    }

    public static Runnable lambdaFactory$(AndroidDisplayManager androidDisplayManager, String str) {
        return new AndroidDisplayManager$$Lambda$4(androidDisplayManager, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // The call happens on whatever thread executes run(), not the thread that built this
        // object.
        this.arg$1._lambda$showMessage$3(this.arg$2);
    }
}
