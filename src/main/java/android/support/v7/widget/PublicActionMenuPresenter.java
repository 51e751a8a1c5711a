package android.support.v7.widget;

import android.content.Context;

/**
 * The support library's ActionMenuPresenter is package-private; this subclass lives in the same
 * package only to make it usable by the app, so a menu can be bound to an ActionMenuView placed in
 * a list row or a bottom bar.
 */
public class PublicActionMenuPresenter extends ActionMenuPresenter {

    public PublicActionMenuPresenter(Context context) {
        super(context);
    }
}
