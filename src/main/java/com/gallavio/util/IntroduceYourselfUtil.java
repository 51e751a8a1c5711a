/*
 * Decides whether a user must introduce themselves before an action runs, and builds the extras
 * maps that tell the introduce-yourself screen which mode to open in. A caller builds extras with
 * one of the static builders and passes them to showIntroduceYourselfForAction. That method asks
 * the profile whether an introduction is due. If it is, it opens the screen through the display
 * manager; if not, it runs the action at once.
 */
package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;
import java.util.Map;

public class IntroduceYourselfUtil {
    
    /**
     * These keys name the entries in the extras maps built below. The mode entry holds the enum's
     * int value, not the enum, so a reader maps it back with IntroduceYourselfMode.fromValue.
     */
    public static final String INTRODUCE_YOURSELF_MODE_PARAM = "introduce_yourself_mode_param";
    public static final String LABEL_NAME_PARAM = "label_name_param";
    public static final String LABEL_TYPE_PARAM = "label_type_param";

    private static final String TAG_LOG = IntroduceYourselfUtil.class.getSimpleName();

    private DisplayManager displayManager;
    
    /**
     * Takes the display manager from the Controller singleton; the package-private constructor
     * accepts any display manager instead.
     */
    public static IntroduceYourselfUtil getNewInstance() {
        return new IntroduceYourselfUtil(Controller.getInstance().getDisplayManager());
    }

    IntroduceYourselfUtil(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public static Map<String,Object> getExtrasForLabelActions(String labelType) {
        Map<String,Object> extras = new HashMap<>();
        extras.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.ACTION_ON_LABEL.value());
        extras.put(LABEL_TYPE_PARAM, labelType);
        return extras;
    }

    public static Map<String,Object> getExtrasForJoinLabel(String labelType, String labelName) {
        Map<String,Object> extras = new HashMap<>();
        extras.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.JOIN_LABEL.value());
        extras.put(LABEL_TYPE_PARAM, labelType);
        extras.put(LABEL_NAME_PARAM, labelName);
        return extras;
    }

    public static Map<String,Object> getExtrasForJoinFamily() {
        Map<String,Object> extras = new HashMap<>();
        extras.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.JOIN_FAMILY.value());
        return extras;
    }

    public static Map<String,Object> getExtrasForCreateFamily() {
        Map<String,Object> extras = new HashMap<>();
        extras.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.CREATE_FAMILY.value());
        return extras;
    }

    /**
     * Passes null extras, so the screen opens with no mode, label type or label name entries.
     */
    public void showIntroduceYourselfForAction(Screen parentScreen, int requestCodeAction, Runnable action) {
        showIntroduceYourselfForAction(parentScreen, requestCodeAction, action, null);
    }

    public void showIntroduceYourselfForAction(Screen parentScreen, int requestCodeAction, Runnable action, Map<String,Object> extra) {
        // Any exception is logged and not rethrown, including one thrown by the action when it
        // runs directly, so callers get no failure signal.
        try {
            if(isIntroduceScreenToShow()) {
                // The action is not run here; it goes to the display manager together with the
                // request code and parent screen.
                displayManager.showScreenForRunnable(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID, extra, requestCodeAction, parentScreen, action);
            } else {
                action.run();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "IntroduceYourself error", ex);
        }
    }
    
    public boolean isIntroduceScreenToShow() {
        // A new ProfileHelper is built on each call, so the answer reflects the profile at call
        // time.
        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
        return profileHelper.shouldTheUserIntroduceHerself();
    }
    
    /**
     * Each mode value is a distinct power of two (1, 2, 4, 8, 16), but fromValue matches only
     * exact values, not combinations.
     */
    public static enum IntroduceYourselfMode {
        NORMAL(1),
        JOIN_LABEL(2),
        JOIN_FAMILY(4),
        CREATE_FAMILY(8),
        ACTION_ON_LABEL(16);
        
        private int value;
        
        private IntroduceYourselfMode(int value) {
            this.value = value;
        }

        int value() {
            return value;
        }

        /**
         * Scans the modes in order. Any value with no match returns NORMAL rather than null: 3
         * (JOIN_LABEL plus NORMAL's bit) returns NORMAL, and so does 0.
         */
        public static IntroduceYourselfMode fromValue(int value) {
            for (IntroduceYourselfMode mode : values()) {
                if(mode.value == value) {
                    return mode;
                }
            }
            return IntroduceYourselfMode.NORMAL;
        }
    }
}
