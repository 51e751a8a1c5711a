/*
 * A click listener that binds one AndroidDisplayManager and passes each clicked View to its
 * _lambda$showLastCrouton$7.
 */
package com.gallavio.android.activities;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$8 implements View.OnClickListener {
    private final AndroidDisplayManager arg$1;

    private AndroidDisplayManager$$Lambda$8(AndroidDisplayManager androidDisplayManager) {
        this.arg$1 = androidDisplayManager;
    }

    /**
     * Each call builds a new listener bound to the given manager.
     */
    public static View.OnClickListener lambdaFactory$(AndroidDisplayManager androidDisplayManager) {
        return new AndroidDisplayManager$$Lambda$8(androidDisplayManager);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Only the clicked view is passed; no other state is bound here.
        this.arg$1._lambda$showLastCrouton$7(view);
    }
}
