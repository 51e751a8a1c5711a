/*
 * Fills the invite-join widget's question and button labels, adds a dismiss button, and supplies
 * the tasks run on refusal and acceptance. Refusal and dismissal both hide the widget and drop the
 * pending invite token from the global properties. Acceptance checks connectivity and joins the
 * family in an AsyncTask with progress shown. It then replaces the buttons with a single dismiss
 * button beside a success or error message. The pending token is removed only when the join
 * succeeds.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.JoinerController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;

import java.util.HashMap;

public class AndroidFamilyJoinerController extends AndroidJoinerController{

    /**
     * Kept to find the button container and to reach the hosting Context when accepting.
     */
    private final View view;

    public static AndroidFamilyJoinerController from(View view, Screen screen) {
        return new AndroidFamilyJoinerController(view, screen);
    }

    protected Screen screen;

    private AndroidFamilyJoinerController(View view, Screen screen) {
        super(view);
        this.screen = screen;
        this.view = view;
        setTexts();
        addDismissButton();
    }

    private void addDismissButton() {
        ViewGroup container = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        String dismissLabel = Controller.getInstance().getLocalization().getLanguage("dialog_ok");
        // Dismissing clears the stored token as well as hiding the widget, so the same invite is
        // no longer pending.
        addButtonToView(container, dismissLabel).setOnClickListener(v -> {
            setVisible(false);
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        });
    }

    @Override
    protected Runnable getRefuseTask() {
        return () -> {
            // Same effect as the dismiss button, in the opposite order.
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
            setVisible(false);
        };
    }

    @Override
    protected Runnable getAcceptTask(final String familyInviteToken) {
        // Raw AsyncTask, so params arrive as Object[] and the result as Object; doInBackground
        // always returns a Result, which onPostExecute casts back. An AsyncTask instance can
        // execute only once, so each Runnable returned here can start the join only once.
        final AsyncTask acceptTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                setProgress(true);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    FamilyHelper.getInstance().joinFamilyAndTriggerRefresh((String) params[0]);
                    // Reached only when the join did not throw, so a failed attempt leaves the
                    // token in place.
                    Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                } catch (SapiException e) {
                    // SapiException failures get a message derived from the exception; any other
                    // exception gets a generic localized joining error.
                    return new Result(false, FamilyHelper.getInstance().getJoinigFamilyUserMessageFromException(e));
                } catch (Exception e) {
                    return new Result(false, Controller.getInstance().getLocalization().getLanguage("user_message_for_error__generic__joiningfamily"));
                }
                return new Result(true, Controller.getInstance().getLocalization().getLanguage("family_joined_family_message"));
            }

            @Override
            protected void onPostExecute(Object o) {
                setProgress(false);
                Result result = (Result) o;
                // In every outcome the accept and decline buttons are replaced, leaving only the
                // dismiss button, whose click also removes the token.
                removeAllButtons();
                addDismissButton();
                setMessageType(result.success ? JoinerController.MessageType.SUCCESS : JoinerController.MessageType.ERROR);
                setText(result.message);
                // The extra toast appears only after a successful join, on the screen passed to
                // from().
                if (result.success) {
                    Controller.getInstance().getDisplayManager().showMessage(getScreen(), Controller.getInstance().getLocalization().getLanguage("family_wall_importing_toast"));
                }
            }

            class Result {
                public final boolean success;
                public final String message;

                public Result(boolean success, String message) {
                    this.success = success;
                    this.message = message;
                }
            }
        };

        return new Runnable() {
            @Override
            public void run() {
                // The connectivity check runs only when the view's context is an Activity, which
                // is then cast to Screen; for other contexts the join starts without it. If the
                // check fails, nothing is executed or reported.
                if (view.getContext() instanceof Activity) {
                    final String genericNoConnectionMsg = Controller.getInstance().getLocalization().getLanguage("no_connection_toast");
                    boolean isConnectionAvailable = Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) view.getContext(), genericNoConnectionMsg);
                    if (!isConnectionAvailable) return;
                }
                // The token becomes params[0]; the monitor event is reported right after the task
                // starts, before its outcome is known.
                acceptTask.execute(familyInviteToken);
                reportAcceptInviteToMonitor();
            }

            private void reportAcceptInviteToMonitor() {
                MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.FAMILYHUB.toString(), createReportInviteToMonitorBundle());
            }

            private HashMap<String, String> createReportInviteToMonitorBundle() {
                Localization localization = Controller.getInstance().getLocalization();
                HashMap<String, String> bundle = new HashMap<>();
                // The event carries one ACTION extra whose value is a localized tag.
                bundle.put(MonitorReporterUtils.Extra.ACTION.toString(), localization.getLanguage("monitor_tag_family_accept"));
                return bundle;
            }
        };
    }

    public Screen getScreen() {
        return screen;
    }

    private void setTexts() {
        setText(Controller.getInstance().getLocalization().getLanguage("family_invite_pending_join_question"));
        setPositiveText(Controller.getInstance().getLocalization().getLanguage("family_invite_accept_invite"));
        setNegativeText(Controller.getInstance().getLocalization().getLanguage("family_invite_decline_invite"));
    }
}
