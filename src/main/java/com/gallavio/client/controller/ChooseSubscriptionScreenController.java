package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * The controller of the screen choosing a plan: it loads the plans offered and the user's current
 * one from the server, changes the plan, cancels or renews the subscription, and goes on in the
 * first-run flow.
 */
public class ChooseSubscriptionScreenController {

    private static final String TAG_LOG = ChooseSubscriptionScreenController.class.getSimpleName();

    /** Buy the plan named in the extra. */
    public static final int STATUS_BUY_PLAN = 1;
    /** Go on to the next screen of the flow. */
    public static final int STATUS_CONTINUE = 4;
    /** Cancel the renewal of the current plan. */
    public static final int STATUS_CANCEL_RENEWAL = 6;
    /** Renew the current plan again. */
    public static final int STATUS_ENABLE_RENEWAL = 7;

    private final Controller controller;
    private final ChooseSubscriptionScreen screen;
    private final String action;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    private final Localization localization;

    private Vector<SubscriptionPlan> availablePlans;
    private SubscriptionPlan currentPlan;

    /**
     * @param action why the screen was opened ("updatePlan", "paymentRequired"), or null in the
     *               first-run flow
     */
    public ChooseSubscriptionScreenController(Controller controller, ChooseSubscriptionScreen screen, String action) {
        this.controller = controller;
        this.screen = screen;
        this.action = action;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Loads the plans and the current subscription from the server (on a thread of its own) and
     * shows them.
     */
    public void initScreen() {
        new Thread(new Runnable() {
            public void run() {
                loadSubscriptions();
            }
        }).start();
    }

    /**
     * Shows the given plans and subscription again (e.g. after the screen was re-created).
     */
    public void initScreen(SubscriptionInfo current, Vector<SubscriptionPlan> available) {
        availablePlans = available;
        screen.setSubscriptions(available, current);
    }

    public void setCurrentPlan(SubscriptionPlan plan) {
        currentPlan = plan;
    }

    /**
     * Fills the "${PLAN}" placeholder of the payment-required text with the current plan.
     */
    public String managePaymentRequiredMethod(String text) {
        if (text == null || currentPlan == null) {
            return text;
        }
        return StringUtil.replaceAll(text, "${PLAN}", currentPlan.getDisplayName());
    }

    /**
     * Carries out what the user chose: STATUS_CONTINUE, STATUS_CANCEL_RENEWAL or
     * STATUS_ENABLE_RENEWAL.
     */
    public void setStatus(int status) {
        switch (status) {
            case STATUS_CONTINUE:
                goToNextScreen();
                break;
            case STATUS_CANCEL_RENEWAL:
                displayManager.askYesNoQuestion(screen,
                        localization.getLanguage("choosesubscription_lblCancel_renewal"), new Runnable() {
                            public void run() {
                                runOnServer(new ServerCall() {
                                    public void call(SubscriptionHandler handler) throws Exception {
                                        handler.cancelSubscriptionPlan();
                                    }
                                });
                            }
                        }, null, 0);
                break;
            case STATUS_ENABLE_RENEWAL:
                if (currentPlan != null) {
                    final SubscriptionPlan plan = currentPlan;
                    runOnServer(new ServerCall() {
                        public void call(SubscriptionHandler handler) throws Exception {
                            handler.saveSubscriptionPlan(plan);
                        }
                    });
                }
                break;
            default:
                Log.error(TAG_LOG, "Unknown status " + status);
                break;
        }
    }

    /**
     * STATUS_BUY_PLAN with the name of the plan to buy.
     */
    public void setStatus(int status, String planName) {
        if (status != STATUS_BUY_PLAN) {
            setStatus(status);
            return;
        }
        SubscriptionPlan plan = findPlan(planName);
        if (plan != null) {
            startPurchaseProcess(plan);
        } else {
            Log.error(TAG_LOG, "Unknown plan " + planName);
        }
    }

    /**
     * Asks the user to confirm, then moves the subscription to the given plan on the server.
     */
    public void startPurchaseProcess(final SubscriptionPlan plan) {
        if (currentPlan != null && currentPlan.getName().equals(plan.getName())) {
            return;
        }
        if (!displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        displayManager.askYesNoQuestion(screen, plan.getDisplayName(), new Runnable() {
            public void run() {
                runOnServer(new ServerCall() {
                    public void call(SubscriptionHandler handler) throws Exception {
                        handler.saveSubscriptionPlan(plan);
                        configuration.setSubscriptionScreenAlreadyShown(true);
                        configuration.save();
                    }
                });
            }
        }, null, 0);
    }

    private void loadSubscriptions() {
        try {
            SubscriptionHandler handler = createSubscriptionHandler();
            Vector available = handler.getAvailableSubscriptionPlans(true);
            SubscriptionInfo current = handler.getCurrentSubscriptionInfo();
            if (current != null) {
                current.setSubscriptionPlan(findPlan(available, current.getPlan()));
                if (current.getSubscriptionPlan() == null) {
                    current.setSubscriptionPlan(handler.getCurrentSubscriptionByPlan(current.getPlan()));
                }
            }
            availablePlans = available;
            screen.setSubscriptions(available != null ? available : new Vector(), current);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot load the subscriptions", e);
            showError(e);
        }
    }

    /**
     * Runs a call to the server on a thread of its own, then loads the subscriptions again; a
     * failed call changed nothing, so the plans shown stay as they are.
     */
    private void runOnServer(final ServerCall call) {
        final int dialogId = displayManager.showProgressDialog(screen, localization.getLanguage("choosesubscription_title"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    call.call(createSubscriptionHandler());
                    new SubscriptionHandler(configuration).setPremiumInfo();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Subscription change failed", e);
                    showError(e);
                    return;
                } finally {
                    displayManager.dismissProgressDialog(screen, dialogId);
                }
                loadSubscriptions();
            }
        }).start();
    }

    private void showError(Exception e) {
        String message = e instanceof PaymentRequiredException
                ? localization.getLanguage("status_payment_required")
                : e instanceof SapiException
                ? localization.getLanguageWithErrorCode(((SapiException) e).getCode())
                : localization.getLanguageGenericErrorWithContext(null);
        displayManager.showMessage(screen, message);
    }

    private void goToNextScreen() {
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.save();
        if (action != null) {
            // Opened from the app (to change the plan): just close it
            displayManager.hideScreen(screen);
            return;
        }
        Controller.ScreenID next = controller.getAppFlowNavigator()
                .getNextScreenInFlow(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        if (next != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
            displayManager.showScreen(next);
        }
        displayManager.hideScreen(screen);
    }

    private SubscriptionPlan findPlan(String name) {
        return findPlan(availablePlans, name);
    }

    private static SubscriptionPlan findPlan(Vector plans, String name) {
        if (plans == null || name == null) {
            return null;
        }
        for (Object plan : plans) {
            if (name.equals(((SubscriptionPlan) plan).getName())) {
                return (SubscriptionPlan) plan;
            }
        }
        return null;
    }

    protected SubscriptionHandler createSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }

    private interface ServerCall {
        void call(SubscriptionHandler handler) throws Exception;
    }
}
