/*
 * Sends one family action for a set of items to the server and turns the outcome into a retry
 * hint, a notification and an optional success callback. Subclasses supply the item GUIDs, the
 * action name and the failure texts. run() posts them to the "family/media" endpoint and records
 * whether the call failed and why. That recorded state is then read by
 * getNextSuggestedRescheduleTime and onTaskCompleted, so both give meaningful answers only after
 * run() has finished.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * A basic task implementation wrapping up some common logic for running
 * family organizing tasks
 */
public abstract class BasicFamilyActionTask extends BasicTask {

    private static final String TAG_LOG = BasicFamilyActionTask.class.getSimpleName();

    /**
     * ERROR_CODE_NONE marks a run without failure; of the three codes, only ERROR_CODE_NETWORK
     * leads to a reschedule suggestion.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private final Configuration configuration;
    protected final Localization localization;
    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    /**
     * lastErrorCode and hadErrors are written only by run() and later read by the reschedule and
     * completion callbacks.
     */
    protected int lastErrorCode;
    private boolean hadErrors;

    /**
     * Optional; when null, a successful run triggers only the success notification.
     */
    private Runnable taskSucceededCallback;

    public BasicFamilyActionTask(Configuration configuration, Localization localization) {
        this.configuration = configuration;
        this.localization = localization;
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void setTaskSucceededCallback(Runnable taskSucceededCallback) {
        this.taskSucceededCallback = taskSucceededCallback;
    }

    @Override
    public void run() {
        // Clearing both values at the start keeps a retried task from reporting the outcome of an
        // earlier attempt.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            JSONObject request = new JSONObject();

            JSONObject dataObj = new JSONObject();
            JSONArray items = new JSONArray();
            // The body becomes {"data":{"fdoids":[guid1, guid2, ...]}}; an empty vector sends an
            // empty array, and a null vector throws inside the try, so it is recorded as a generic
            // error.
            Vector<String> guids = getItemsGuids();
            for (String guid : guids) {
                items.put(guid);
            }
            dataObj.put("fdoids", items);

            request.put("data", dataObj);

            SapiHandler sapiHandler = createSapiHandler();
            JSONObject resp = sapiHandler.query("family/media", getSapiAction(), null, null, request, "POST");

            // A null response counts as success; only a response carrying an "error" key marks the
            // run as failed.
            if (resp != null && resp.has("error")) {
                hadErrors = true;
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to perform family action", ex);
            hadErrors = true;
            // Only I/O failures are classed as network errors, which is the one case that makes
            // getNextSuggestedRescheduleTime return a delay.
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK; // suggest a rescheduling
            } else {
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        }
    }

    @Override
    public long getNextSuggestedRescheduleTime(int retriesCount, Throwable lastException) {
        long res;
        // For example, after an IOException with retriesCount 2, the delay comes from the
        // provider's computation for 2 retries; a generic error or no error gives -1, meaning no
        // suggestion.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(retriesCount);
        } else {
            // no suggestions
            res = -1L;
        }
        return res;
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    protected int getLastErrorCode() {
        return lastErrorCode;
    }

    @Override
    public void onTaskCompleted() {
        // The notification is sent after the base completion logic, and the callback runs only
        // when neither run() nor its catch block set hadErrors.
        super.onTaskCompleted();
        sendNotificationMessage();

        if (!hadErrors && taskSucceededCallback != null) {
            taskSucceededCallback.run();
        }
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private void sendFailureNotification() {

        // Failure notifications are always created as permanent.
        ErrorNotification.PersistenceType persistence = ErrorNotification.PersistenceType.PERMANENT;
        ErrorNotification.newInstance(getFailureNotificationAction(), getFailureNotificationDetailsMessage(), persistence).send();
    }

    /**
     * Only the network code gets its own text; NONE, GENERIC and any unknown code all map to the
     * generic error string.
     */
    protected String getDetailedMessageFromErrorCode(int errorCode) {
        String res;
        switch (errorCode) {
            case ERROR_CODE_NETWORK:
                res = localization.getLanguage("status_network_error");
                break;
            case ERROR_CODE_NONE:
            case ERROR_CODE_GENERIC:
            default:
                res = localization.getLanguage("status_generic_error");
                break;
        }
        return res;
    }

    /**
     * Subclass hooks: the action sent to the server, the texts of the failure notification, and
     * the GUIDs placed in "fdoids".
     */
    protected abstract String getSapiAction();
    protected abstract String getFailureNotificationAction();
    protected abstract String getFailureNotificationDetailsMessage();

    protected abstract Vector<String> getItemsGuids();
}
