// Stand-in for android.support.v7.app.MediaRouteControllerDialog (support library mediarouter-v7,
// which is not served for the support library): a plain dialog showing the selected route's name,
// the media control view of onCreateMediaControlView and a button that stops casting (selects the
// default route again).
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Controls the selected media route.
 */
public class MediaRouteControllerDialog extends AppCompatDialog {

    private final MediaRouter router;
    private boolean volumeControlEnabled = true;

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        router = MediaRouter.getInstance(getContext());
    }

    /**
     * Enables or disables the route's volume control; the routes known here (see MediaRouter)
     * have no remote volume, so no volume control is shown either way.
     */
    public void setVolumeControlEnabled(boolean enable) {
        volumeControlEnabled = enable;
    }

    /**
     * Returns the view with the media controls, shown under the route name; null for none.
     */
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return null;
    }

    /** Returns the route this dialog controls: the selected one. */
    public MediaRouter.RouteInfo getRoute() {
        return router.getSelectedRoute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(getContext());
        name.setText(getRoute().getName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(name);

        View controls = onCreateMediaControlView(savedInstanceState);
        if (controls != null) {
            if (controls.getParent() instanceof ViewGroup) {
                ((ViewGroup) controls.getParent()).removeView(controls);
            }
            layout.addView(controls);
        }

        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                router.selectRoute(router.getDefaultRoute());
                dismiss();
            }
        });
        layout.addView(stop);
        setContentView(layout);
    }
}
