// Stand-in for android.support.v7.app.MediaRouteActionProvider (support library mediarouter-v7,
// which is not served for the support library): puts a MediaRouteButton in the action bar.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Action provider of a menu item showing a {@link MediaRouteButton}.
 */
public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();
    private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();
    private MediaRouteButton button;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /** Sets the selector of the routes the button offers. */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
        if (button != null) {
            button.setRouteSelector(selector);
        }
    }

    /** Sets the factory of the dialogs the button shows. */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        this.dialogFactory = factory;
        if (button != null) {
            button.setDialogFactory(factory);
        }
    }

    /** Returns the button, once the action view has been created. */
    public MediaRouteButton getMediaRouteButton() {
        return button;
    }

    /** Creates the button; override to use a custom one. */
    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    @Override
    public View onCreateActionView() {
        button = onCreateMediaRouteButton();
        button.setRouteSelector(selector);
        button.setDialogFactory(dialogFactory);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return button != null && button.showDialog();
    }
}
