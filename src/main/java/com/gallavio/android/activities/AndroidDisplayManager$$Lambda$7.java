/*
 * A click listener that binds an AndroidDisplayManager, an Activity and a CroutonContent, then
 * passes all three plus the clicked View to the manager's _lambda$showLastCrouton$6.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.view.View;

import com.gallavio.client.ui.CroutonContent;

import java.lang.invoke.LambdaForm$Hidden;

final class AndroidDisplayManager$$Lambda$7 implements View.OnClickListener {
    private final AndroidDisplayManager arg$1;
    private final Activity arg$2;
    private final CroutonContent arg$3;

    private AndroidDisplayManager$$Lambda$7(AndroidDisplayManager androidDisplayManager, Activity activity, CroutonContent croutonContent) {
        this.arg$1 = androidDisplayManager;
        this.arg$2 = activity;
        this.arg$3 = croutonContent;
    }

    public static View.OnClickListener lambdaFactory$(AndroidDisplayManager androidDisplayManager, Activity activity, CroutonContent croutonContent) {
        return new AndroidDisplayManager$$Lambda$7(androidDisplayManager, activity, croutonContent);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The activity and content are the ones bound when the listener was built, not the ones
        // current at click time. The clicked view goes last.
        this.arg$1._lambda$showLastCrouton$6(this.arg$2, this.arg$3, view);
    }
}
