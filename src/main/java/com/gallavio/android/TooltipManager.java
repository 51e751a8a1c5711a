package com.gallavio.android;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;

import com.gallavio.android.controller.GallavioTooltipBuilder;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.util.Log;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipManager {

    private final static String TAG_LOG = TooltipManager.class.getSimpleName();

    public static long DEFAULT_TOOTLIP_POST_DELAY_INTERVAL = 250l; 

    /**
     * Passed to showDelay on every tooltip built by showBaloon.
     */
    private static final long SHOW_DELAY = 150;
    
    /**
     * Dismiss all the baloons associated to the specific activity
     * @param activity the activity whose baloons are removed
     */
    public static void dismissAllBaloons(Activity activity) {
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "removing all baloons from activity " + activity);
            }
            // Clears every tooltip attached to this activity, not only ones created here.
            Tooltip.removeAll(activity);
        } catch (Exception e) {
            /*
             * Dismissing the baloons is not essential, so errors are only
             * logged to prevent crashes.
             */
            Log.debug(TAG_LOG, "Issue while dismissing baloon: " + e.getMessage());
        }
    }
    
    /**
     * Shows on top of a given view a baloon with the given message and position
     * 
     * @param activity the current activity
     * @param v the view associated to the baloon
     * @param message the string message
     * @param gravity The gravity (position) of the baloon with respect to the view
     */
    public static void showBaloonOnView(Activity activity, View v, String message, Tooltip.Gravity gravity) {
        // The point is left unset, so the view is the only anchor. A null view means nothing is
        // shown.
        TooltipConfiguration c = new TooltipConfiguration(activity);
        c.setView(v);
        c.setMessage(message);
        c.setGravity(gravity);
        showBaloon(c);
    }
    
    /**
     * Shows on top of a given view a baloon with the given message and position
     * 
     * @param tooltipConf the configuration for this tooltip
     */
    public static void showBaloon(TooltipConfiguration tooltipConf) {
        String message = tooltipConf.getMessage();
        View v = tooltipConf.getView();
        Point point = tooltipConf.getPoint();
        Activity activity = tooltipConf.getActivity();
        Tooltip.Gravity gravity = tooltipConf.getGravity();
        
        // Logged before validation, so rejected requests show up in the log too.
        Log.debug(TAG_LOG, "Displaying tooltip with message " + message + " on view " + v);
        
        // These checks come before removeAll, so an invalid request leaves the tooltips already on
        // screen untouched.
        if (message == null) {
            Log.info(TAG_LOG, "requested to show a tooltip with no message, no need to show it");
            return;
        }

        // At least one anchor, a view or a point, is required.
        if (v == null && point == null) {
            Log.info(TAG_LOG, "requested to show a tooltip pointing to null view with no point, not showing it");
            return;
        }
        /*
         * To prevent overdraw of tooltips, we clean other tooltips before
         * inflating a new one
         */
        Log.debug(TAG_LOG, "removing old tooltips before displaying new one");
        // Unlike dismissAllBaloons, exceptions here are not caught and reach the caller.
        Tooltip.removeAll(activity);
        
        Tooltip.Builder builder = GallavioTooltipBuilder.getBuilder();
        builder.showDelay(SHOW_DELAY);
        builder.text(message);
       // When both a view and a point are set, both anchor calls are made and the point call comes
       // last.
       if (v != null) {
           builder.anchor(v, gravity);
       }
       if (point != null) {
           builder.anchor(point, gravity);
       }
       // Must run before make(), which builds the tooltip from the builder.
       applyCustomTypefaceIfNeeded(activity, builder);
       Tooltip.TooltipView tooltipView = Tooltip.make(activity, builder);
       tooltipView.show();
    }

    /**
     * Applies the custom font to the tooltip if the customization uses one.
     * @param activity the current activity
     * @param builder the tooltip builder
     */
    private static void applyCustomTypefaceIfNeeded(Activity activity, Tooltip.Builder builder) {
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        if (customization.isUsingCustomFont()) {
            // Loaded from the activity each time a tooltip is shown while the customization uses a
            // custom font.
            Typeface typeface = FontUtils.getTypeface("customFont.ttf", activity);
            builder.typeface(typeface);
        }
    }
    
    /**
     * This class will contain the configuration that is needed to show the tootltip
     */
    public static class TooltipConfiguration {
        
        private String message;
        private View view;
        private Point point;
        private Activity activity;
        /**
         * BOTTOM applies until setGravity is called. showBaloonOnView always overwrites it with
         * the caller's value, even null.
         */
        private Tooltip.Gravity gravity = Tooltip.Gravity.BOTTOM;
        
        
        public String getMessage() {
            return message;
        }


        public void setMessage(String message) {
            this.message = message;
        }


        public View getView() {
            return view;
        }


        public void setView(View view) {
            this.view = view;
        }


        public Point getPoint() {
            return point;
        }


        public void setPoint(Point point) {
            this.point = point;
        }


        public Activity getActivity() {
            return activity;
        }


        public void setActivity(Activity activity) {
            this.activity = activity;
        }


        public Tooltip.Gravity getGravity() {
            return gravity;
        }


        public void setGravity(Tooltip.Gravity gravity) {
            this.gravity = gravity;
        }


        /**
         * Only the activity is set here. The message, view and point start null, so showBaloon
         * refuses to show anything until a message and an anchor are set.
         */
        public TooltipConfiguration(Activity activity) {
            setActivity(activity);
        }
        
    }

}
