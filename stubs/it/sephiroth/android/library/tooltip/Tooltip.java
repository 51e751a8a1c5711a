// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (android-target-tooltip 1.x, not
// served): a balloon with a text, pointing at a view (or a point) of an activity. It is drawn over
// the activity's window (added to its decor view); touches close it as its close policy says, and
// it closes by itself after its duration, if one is given. The balloon's look comes from the style
// given with withStyleId: android:colorBackground (balloon color), android:textSize,
// android:textColor and android:padding.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and removes tooltips.
 */
public final class Tooltip {

    private Tooltip() {
    }

    /**
     * Where the balloon goes with respect to its anchor.
     */
    public enum Gravity {
        TOP, BOTTOM
    }

    /**
     * What touches do to a tooltip.
     */
    public static final class ClosePolicy {

        /** Touches do not close the tooltip (they reach the views below). */
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy(false, false);
        /** A touch anywhere closes the tooltip, and still reaches the views below. */
        public static final ClosePolicy TOUCH_ANYWHERE_NO_CONSUME = new ClosePolicy(true, false);
        /** A touch anywhere closes the tooltip, and is consumed by it. */
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true);

        final boolean closeOnTouch;
        final boolean consume;

        private ClosePolicy(boolean closeOnTouch, boolean consume) {
            this.closeOnTouch = closeOnTouch;
            this.consume = consume;
        }
    }

    /**
     * Told about a tooltip's life.
     */
    public interface Callback {

        /**
         * The tooltip is closing.
         *
         * @param fromUser true if closed by a touch, false if by its timeout
         * @param containsTouch true if the touch was inside the balloon
         */
        void onTooltipClose(TooltipView tooltip, boolean fromUser, boolean containsTouch);

        /** The tooltip could not be shown (its activity is gone). */
        void onTooltipFailed(TooltipView view);

        /** The tooltip is on screen. */
        void onTooltipShown(TooltipView view);

        /** The tooltip was removed from the screen. */
        void onTooltipHidden(TooltipView view);
    }

    /**
     * A tooltip made by {@link Tooltip#make}.
     */
    public interface TooltipView {

        /** Returns the id given to the builder (0 if none). */
        int getTooltipId();

        /** Shows the tooltip (after the builder's show delay). */
        void show();

        /** Removes the tooltip from the screen. */
        void hide();
    }

    /**
     * Describes a tooltip.
     */
    public static class Builder {

        final int id;
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        long duration;
        boolean fitToScreen;
        boolean arrow = true;
        boolean overlay = true;
        int styleId;
        CharSequence text;
        long showDelay;
        Typeface typeface;
        Callback callback;

        public Builder() {
            this(0);
        }

        /**
         * @param id the id by which {@link Tooltip#remove} finds the tooltip
         */
        public Builder(int id) {
            this.id = id;
        }

        /** Points the balloon at the view, on the given side of it. */
        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.anchorPoint = null;
            this.gravity = gravity;
            return this;
        }

        /** Points the balloon at a point of the window, on the given side of it. */
        public Builder anchor(Point point, Gravity gravity) {
            this.anchorPoint = new Point(point);
            this.anchorView = null;
            this.gravity = gravity;
            return this;
        }

        /**
         * Sets what touches do, and after how many milliseconds the tooltip closes by itself (0:
         * never).
         */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.duration = milliseconds;
            return this;
        }

        /** Keeps the balloon inside the window. */
        public Builder fitToScreen(boolean value) {
            this.fitToScreen = value;
            return this;
        }

        /** Draws an arrow from the balloon to the anchor. */
        public Builder withArrow(boolean value) {
            this.arrow = value;
            return this;
        }

        /** Marks the anchor with a round highlight. */
        public Builder withOverlay(boolean value) {
            this.overlay = value;
            return this;
        }

        /** The style the balloon's look comes from. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /** The text of the balloon. */
        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Milliseconds to wait before showing. */
        public Builder showDelay(long milliseconds) {
            this.showDelay = milliseconds;
            return this;
        }

        /** The typeface of the text. */
        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /** The callback told about the tooltip's life. */
        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /** Ends the description. */
        public Builder build() {
            if (anchorView == null && anchorPoint == null) {
                throw new IllegalStateException("A tooltip needs an anchor");
            }
            return this;
        }
    }

    /**
     * Makes a tooltip from the builder, for the activity of the context; show it with
     * {@link TooltipView#show()}.
     */
    public static TooltipView make(Context context, Builder builder) {
        return new TooltipLayout(context, builder.build());
    }

    /**
     * Removes the tooltip with the id from the context's activity.
     */
    public static void remove(Context context, int tooltipId) {
        for (TooltipLayout tooltip : tooltipsOf(context)) {
            if (tooltip.getTooltipId() == tooltipId) {
                tooltip.hide();
            }
        }
    }

    /**
     * Removes every tooltip of the context's activity.
     */
    public static void removeAll(Context context) {
        for (TooltipLayout tooltip : tooltipsOf(context)) {
            tooltip.hide();
        }
    }

    private static List<TooltipLayout> tooltipsOf(Context context) {
        List<TooltipLayout> result = new ArrayList<TooltipLayout>();
        ViewGroup decor = decorOf(activityOf(context));
        if (decor != null) {
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (decor.getChildAt(i) instanceof TooltipLayout) {
                    result.add((TooltipLayout) decor.getChildAt(i));
                }
            }
        }
        return result;
    }

    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    static ViewGroup decorOf(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View decor = activity.getWindow().peekDecorView();
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    /**
     * The tooltip: a full-window transparent layer holding the balloon's text, which draws the
     * balloon, its arrow and the anchor highlight.
     */
    private static final class TooltipLayout extends ViewGroup implements TooltipView {

        // Framework attributes read from the style, in ascending id order.
        private static final int[] STYLE_ATTRS = {
                android.R.attr.colorBackground, android.R.attr.textSize,
                android.R.attr.textColor, android.R.attr.padding};

        private final Builder builder;
        private final Activity activity;
        private final TextView textView;
        private final Paint balloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path balloon = new Path();
        private final RectF bubble = new RectF();
        private final Rect anchor = new Rect();
        private final float arrowSize;
        private final float margin;
        private final float corner;
        private boolean visible;
        private Gravity side;

        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                visible = true;
                setVisibility(VISIBLE);
                if (builder.callback != null) {
                    builder.callback.onTooltipShown(TooltipLayout.this);
                }
                if (builder.duration > 0) {
                    postDelayed(timeoutRunnable, builder.duration);
                }
            }
        };

        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                close(false, false);
            }
        };

        TooltipLayout(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            this.activity = activityOf(context);
            float density = getResources().getDisplayMetrics().density;
            arrowSize = 8 * density;
            margin = 8 * density;
            corner = 4 * density;
            side = builder.gravity;

            int background = Color.argb(230, 51, 51, 51);
            int textColor = Color.WHITE;
            float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
            int padding = (int) (8 * density);
            if (builder.styleId != 0) {
                TypedArray a = context.obtainStyledAttributes(builder.styleId, STYLE_ATTRS);
                background = a.getColor(0, background);
                textSize = a.getDimension(1, textSize);
                textColor = a.getColor(2, textColor);
                padding = a.getDimensionPixelSize(3, padding);
                a.recycle();
            }
            balloonPaint.setColor(background);
            overlayPaint.setColor(background);
            overlayPaint.setAlpha(80);

            textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setPadding(padding, padding, padding, padding);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            addView(textView);
            setVisibility(INVISIBLE);
        }

        @Override
        public int getTooltipId() {
            return builder.id;
        }

        @Override
        public void show() {
            ViewGroup decor = decorOf(activity);
            if (decor == null || activity.isFinishing()) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            if (getParent() != null) {
                return;
            }
            decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            postDelayed(showRunnable, builder.showDelay);
        }

        @Override
        public void hide() {
            removeCallbacks(showRunnable);
            removeCallbacks(timeoutRunnable);
            visible = false;
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
                if (builder.callback != null) {
                    builder.callback.onTooltipHidden(this);
                }
            }
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (builder.callback != null) {
                builder.callback.onTooltipClose(this, fromUser, containsTouch);
            }
            hide();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (!visible || !builder.closePolicy.closeOnTouch) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                final boolean containsTouch = bubble.contains(event.getX(), event.getY());
                visible = false;
                // Closed after this dispatch, not during it, as the window is iterating its views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        close(true, containsTouch);
                    }
                });
            }
            return builder.closePolicy.consume;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int maxTextWidth = Math.max(0, (int) (width - 2 * margin));
            textView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            locateAnchor();
            int width = r - l;
            int height = b - t;
            int bw = textView.getMeasuredWidth();
            int bh = textView.getMeasuredHeight();
            side = builder.gravity;
            float top = bubbleTop(side, bh);
            if (builder.fitToScreen && (top < 0 || top + bh > height)) {
                Gravity other = side == Gravity.TOP ? Gravity.BOTTOM : Gravity.TOP;
                float otherTop = bubbleTop(other, bh);
                if (otherTop >= 0 && otherTop + bh <= height) {
                    side = other;
                    top = otherTop;
                }
            }
            float left = anchor.exactCenterX() - bw / 2f;
            if (builder.fitToScreen) {
                left = Math.max(margin, Math.min(left, width - margin - bw));
            }
            bubble.set(left, top, left + bw, top + bh);
            textView.layout((int) left, (int) top, (int) left + bw, (int) top + bh);
            buildBalloon();
        }

        private float bubbleTop(Gravity gravity, int bubbleHeight) {
            float gap = builder.arrow ? arrowSize : 0;
            return gravity == Gravity.TOP ? anchor.top - gap - bubbleHeight : anchor.bottom + gap;
        }

        /** Sets the anchor rectangle, in this layer's coordinates. */
        private void locateAnchor() {
            int[] self = new int[2];
            getLocationInWindow(self);
            if (builder.anchorView != null) {
                int[] location = new int[2];
                builder.anchorView.getLocationInWindow(location);
                anchor.set(location[0] - self[0], location[1] - self[1],
                        location[0] - self[0] + builder.anchorView.getWidth(),
                        location[1] - self[1] + builder.anchorView.getHeight());
            } else {
                anchor.set(builder.anchorPoint.x - self[0], builder.anchorPoint.y - self[1],
                        builder.anchorPoint.x - self[0], builder.anchorPoint.y - self[1]);
            }
        }

        private void buildBalloon() {
            balloon.reset();
            balloon.addRoundRect(bubble, corner, corner, Path.Direction.CW);
            if (builder.arrow) {
                float x = Math.max(bubble.left + corner + arrowSize,
                        Math.min(anchor.exactCenterX(), bubble.right - corner - arrowSize));
                if (side == Gravity.TOP) {
                    balloon.moveTo(x - arrowSize, bubble.bottom);
                    balloon.lineTo(x, bubble.bottom + arrowSize);
                    balloon.lineTo(x + arrowSize, bubble.bottom);
                } else {
                    balloon.moveTo(x - arrowSize, bubble.top);
                    balloon.lineTo(x, bubble.top - arrowSize);
                    balloon.lineTo(x + arrowSize, bubble.top);
                }
                balloon.close();
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (builder.overlay) {
                float radius = Math.max(anchor.width(), anchor.height()) / 2f + margin;
                canvas.drawCircle(anchor.exactCenterX(), anchor.exactCenterY(), radius, overlayPaint);
            }
            canvas.drawPath(balloon, balloonPaint);
            super.dispatchDraw(canvas);
        }
    }
}
