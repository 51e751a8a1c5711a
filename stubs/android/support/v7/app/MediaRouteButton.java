// Stand-in for android.support.v7.app.MediaRouteButton (support library mediarouter-v7, which is
// not served for the support library). It draws its remote indicator drawable (or, without one, a
// plain cast glyph) and, when clicked, shows the controller dialog of the selected route, or else a
// chooser of the routes that match its selector (e.g. the MediaRouter stand-in's Cast device).
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The button that lets the user pick a media route (e.g. a Cast device) and control it.
 */
public class MediaRouteButton extends View {

    private static final String CONTROLLER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private final MediaRouter router;
    private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();
    private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();
    private Drawable remoteIndicator;
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        router = MediaRouter.getInstance(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorForeground});
        glyphPaint.setColor(a.getColor(0, 0xffffffff));
        a.recycle();
        glyphPaint.setStyle(Paint.Style.STROKE);
        glyphPaint.setStrokeWidth(dp(2));
        setClickable(true);
        setFocusable(true);
        setContentDescription("Cast");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /** Sets the selector of the routes this button offers. */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
    }

    /** Sets the factory of the dialogs this button shows. */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        this.dialogFactory = factory;
    }

    /** Sets the drawable the button shows. */
    public void setRemoteIndicatorDrawable(Drawable d) {
        if (remoteIndicator != null) {
            remoteIndicator.setCallback(null);
            unscheduleDrawable(remoteIndicator);
        }
        remoteIndicator = d;
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
        }
        requestLayout();
        invalidate();
    }

    /**
     * Shows the controller dialog of the selected route if it matches the selector, else the route
     * chooser.
     *
     * @return false if the button is not in a FragmentActivity, so no dialog can be shown
     */
    public boolean showDialog() {
        FragmentActivity activity = getFragmentActivity();
        // Outside a FragmentActivity this stub returns false, unlike the support library's button,
        // which throws an IllegalStateException there.
        if (activity == null) {
            return false;
        }
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (!selected.isDefault() && selected.matchesSelector(selector)) {
            if (activity.getSupportFragmentManager().findFragmentByTag(CONTROLLER_FRAGMENT_TAG) == null) {
                dialogFactory.onCreateControllerDialogFragment()
                        .show(activity.getSupportFragmentManager(), CONTROLLER_FRAGMENT_TAG);
            }
        } else {
            // This stub lists the routes in a plain AlertDialog and never asks the dialog factory
            // for a chooser. The support library's button shows the factory's chooser dialog
            // fragment, so a custom factory's chooser has no effect here.
            showChooser(activity);
        }
        return true;
    }

    private void showChooser(Context context) {
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                routes.add(route);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Cast to");
        if (routes.isEmpty()) {
            builder.setMessage("No devices available");
        } else {
            String[] names = new String[routes.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = routes.get(i).getName();
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    router.selectRoute(routes.get(which));
                }
            });
        }
        builder.show();
    }

    private FragmentActivity getFragmentActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(48);
        int width = remoteIndicator != null ? Math.max(size, remoteIndicator.getIntrinsicWidth()) : size;
        int height = remoteIndicator != null ? Math.max(size, remoteIndicator.getIntrinsicHeight()) : size;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        if (remoteIndicator != null) {
            int w = remoteIndicator.getIntrinsicWidth() > 0 ? remoteIndicator.getIntrinsicWidth() : right - left;
            int h = remoteIndicator.getIntrinsicHeight() > 0 ? remoteIndicator.getIntrinsicHeight() : bottom - top;
            int x = left + (right - left - w) / 2;
            int y = top + (bottom - top - h) / 2;
            remoteIndicator.setBounds(x, y, x + w, y + h);
            remoteIndicator.draw(canvas);
        } else {
            drawCastGlyph(canvas, (left + right) / 2f, (top + bottom) / 2f, dp(10));
        }
    }

    /** A screen outline with radio waves from its lower left corner. */
    private void drawCastGlyph(Canvas canvas, float cx, float cy, float r) {
        canvas.drawRoundRect(new RectF(cx - r, cy - r * 0.8f, cx + r, cy + r * 0.8f), dp(1), dp(1), glyphPaint);
        float ox = cx - r;
        float oy = cy + r * 0.8f;
        for (int i = 1; i <= 2; i++) {
            float rr = r * 0.45f * i;
            canvas.drawArc(new RectF(ox - rr, oy - rr, ox + rr, oy + rr), 270, 90, false, glyphPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (remoteIndicator != null && remoteIndicator.isStateful()) {
            remoteIndicator.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == remoteIndicator;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
