/*
 * Reports an upload event to the controller's monitor when monitoring is enabled and allowed.
 * report builds a parameter map whose keys and values are localized texts: the item is described
 * by its label, the mode as selective or automatic, and the phase when one is given. The same mode
 * and phase also fill a trace-log template before the event is sent under the localized upload
 * tag.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class UploadEventReporter {

    private static final String COMMON_ACTION_FLOW = " upload action flow ";

    private static final String TAG_LOG = UploadEventReporter.class.getSimpleName();

    /**
     * Placeholders in COMMON_LOG that getTraceLog replaces. For example, with STARTED the log
     * reads "Monitor enabled: <mode text> upload action flow STARTED parameters: " followed by the
     * map.
     */
    private static final String COMMON_ACTION = "${action}";
    private static final String COMMON_TYPE = "${type}";
    private static final String COMMON_LOG = "Monitor enabled: " + COMMON_TYPE + COMMON_ACTION_FLOW + COMMON_ACTION + " parameters: ";

    public enum UploadPhase {
        STARTED,
        EXECUTED
    }
    public static void report(Controller controller, String labelTag, UploadPhase uploadPhase, boolean selectiveUpload) {
        Localization localization = controller.getLocalization();
        Monitor monitor = controller.getMonitor();
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            HashMap<String, String> params = new HashMap<>();

            params.put(localization.getLanguage("monitor_tag_item"),
                    localization.getLanguageWithSource("monitor_tag_name", labelTag));
            params.put(localization.getLanguage("monitor_tag_mode"),getTypeString(localization, selectiveUpload));
            // The phase entry is left out entirely when no phase is given, and the trace log then
            // drops the action-flow wording as well.
            if (uploadPhase != null) {
                params.put(localization.getLanguage("monitor_tag_phase"),
                        getUploadPhaseString(localization,uploadPhase, labelTag));
            }
            String monitor_tag = localization.getLanguage("monitor_tag_upload");

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, getTraceLog(localization, uploadPhase, selectiveUpload) + params.toString());
            }
            monitor.sendEvent(monitor_tag, params);
        }
    }

    private static String getTraceLog(Localization localization, UploadPhase uploadPhase, boolean selectiveUpload) {
        String ret;

        ret = COMMON_LOG;

        if (uploadPhase != null) {
            // Uses the enum constant's name, not localized text.
            ret = ret.replace(COMMON_ACTION, uploadPhase.name()) ;
        } else {
            // Without a phase, both the flow wording and the placeholder are removed, giving
            // "Monitor enabled: <mode text> parameters: ".
            ret = ret.replace(COMMON_ACTION_FLOW, "").replace(COMMON_ACTION, "") ;
        }

        ret = ret.replace(COMMON_TYPE, getTypeString(localization, selectiveUpload)) ;
        return ret;
    }

    private static String getTypeString(Localization localization, boolean selectiveUpload) {
        String key = selectiveUpload ? "monitor_tag_upload_selective" : "monitor_tag_upload_auto";
        return localization.getLanguage(key);
    }

    private static String getUploadPhaseString(Localization localization, UploadPhase uploadPhase, String labelTag) {
        String theKey;
        // report asks only with a phase; any value other than STARTED uses the executed key.
        switch (uploadPhase) {
            case STARTED:
                theKey = "monitor_tag_selective_upload_started";
                break;
            case EXECUTED:
            default:
                theKey = "monitor_tag_selective_upload_executed";
                break;
        }

        // The localized phase text has its ${SOURCE} placeholder replaced with the localized name
        // built from the label.
        return StringUtil.replaceAll(localization.getLanguage(theKey), "${SOURCE}",
                localization.getLanguageWithSource("monitor_tag_name", labelTag));
    }
}
