/*
 * Shows the plans a user can subscribe to, with the current subscription (if any) as a header
 * above the list, and hands every user choice to ChooseSubscriptionScreenController. onCreate
 * builds the controller and asks it to initialise, either from plans saved in the instance state
 * or with no data. The controller then calls setSubscriptions, which stores the data, fills the
 * header and installs a SubscriptionsAdapter on the list. onSaveInstanceState writes the stored
 * data back through ParcelablePlan and ParcelablePlanInfo, so after a configuration change
 * onCreate can pass it to initScreen(current, available) instead of calling initScreen().
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.util.DateUtil;

import java.util.Calendar;
import java.util.Vector;

/**
 * This screen shows all the subscriptions available to the user. From here, it
 * is possible to:
 * - buy a new subscription
 * - un-subscribe a subscription
 * - see the current subscription details (if any)
 * Follows the behaviour of the related controller.
 *
 */
public class AndroidChooseSubscriptionScreen extends BasicFragmentActivity
                                             implements ChooseSubscriptionScreen {

    /**
     * Null until setSubscriptions runs; it is only saved when it holds at least one plan.
     */
    private Vector<SubscriptionPlan> availablePlans = null;

    /**
     * Null when the user has no subscription; it is then left out of the saved state.
     */
    private SubscriptionInfo currentPlan = null;    
    
    /**
     * Intent action read in onCreate: "updatePlan" and "paymentRequired" hide the continue button,
     * and "paymentRequired" also shows the payment-required label.
     */
    private String action = null;

    private ChooseSubscriptionScreenController chooseSubscriptionScreenController;
    
    private Localization localization;
    
    private Customization customization;

    /**
     * Inflated once in onCreate with no parent; setSubscriptions fills it and adds it as the list
     * header.
     */
    private View currentSubscriptionView;


    /**
     * Android creates activities through a public no-argument constructor, so this must stay.
     */
    public AndroidChooseSubscriptionScreen() {
    }
    
    // -----------------------------------------
    // -------------- Activity ---------------
    // -----------------------------------------
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();
        action = getIntent().getAction();
        
        // Inflated before any data exists so setSubscriptions only has to look up and fill its
        // child views.
        currentSubscriptionView = getLayoutInflater().inflate(R.layout.subscription_item_current, null);

        setContentView(R.layout.actchoosesubscription);

        setTitle(localization.getLanguage("choosesubscription_title"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Built after setContentView because initScreen may call setSubscriptions back at once,
        // and runOnUiThread runs that immediately on the UI thread, where it needs the layout's
        // views.
        chooseSubscriptionScreenController = new ChooseSubscriptionScreenController(appInitializer.getController(), this, action);

        boolean initialized = false;
        // Look for the retained state
        if (icicle != null) {
            // Restore variable needed
            Parcelable current = icicle.getParcelable("current");
            // Both keys are needed to restore; for example a user with no subscription has no
            // "current" key, so this branch is skipped and initScreen() runs instead.
            Parcelable[] available = icicle.getParcelableArray("available");
            
            if (current != null && available != null) {
                // The casts match the types onSaveInstanceState writes under each key.
                SubscriptionInfo currentSI = ((ParcelablePlanInfo)current).getSubscriptionInfo();
                
                Vector<SubscriptionPlan> availableSP = new Vector<SubscriptionPlan>();
                for (int i=0; i<available.length; ++i) {
                    SubscriptionPlan sp = ((ParcelablePlan)available[i]).getPlan();
                    availableSP.add(sp);
                }
                chooseSubscriptionScreenController.initScreen(currentSI, availableSP);
                initialized = true;
            }
            
        } 
        // Covers a first launch and any saved state missing either key.
        if (!initialized) {
            chooseSubscriptionScreenController.initScreen();
        }

        Button choosesubscription_btnContinue = (Button)findViewById(R.id.choosesubscription_btncontinue);
        
        choosesubscription_btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing continue hands status code 4 to the controller.
                chooseSubscriptionScreenController.setStatus(4);
            }
        });
        
        // These flows come from an existing account, so the continue button is removed from the
        // layout with GONE.
        if (action != null && (action.equals("updatePlan") || action.equals("paymentRequired"))) {
            choosesubscription_btnContinue.setVisibility(View.GONE);
        }        
    }
    
    
    /**
     * Saves the relevant part of the UI because this state is used
     * to restore the real status of the userInterface whenever there is
     * a configuration change (screen orientation change for example).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, which makes the next onCreate fall back to initScreen().
        if (availablePlans != null && availablePlans.size() > 0) {
            ParcelablePlan[] parray = new ParcelablePlan[availablePlans.size()];
            for (int i=0; i<parray.length; ++i) {
                // Each plan is wrapped so its fields can be flattened into the bundle.
                parray[i] = new ParcelablePlan(availablePlans.elementAt(i));
            }
            outState.putParcelableArray("available", parray);
        }
        if (currentPlan != null) {
            // Wraps the plan together with its renewal date and status.
            outState.putParcelable("current", new ParcelablePlanInfo(currentPlan));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) 
        {
            // The action-bar up arrow enabled in onCreate behaves like the back key.
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }    
            
            default: {
                // Other items keep the default handling.
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        
        return result;
    }        


    // --------------------------------------------------
    // --------------- ChooseSubscriptionScreen ---------------
    // --------------------------------------------------

    public void setSubscriptions(final Vector available, final SubscriptionInfo current) {
        // All view work runs inside runOnUiThread, so this method can be called from any thread
        // the controller uses.
        runOnUiThread(new Runnable() { public void run() {
            
            // Kept so onSaveInstanceState can persist exactly what is on screen.
            AndroidChooseSubscriptionScreen.this.availablePlans = available;
            AndroidChooseSubscriptionScreen.this.currentPlan = current;
     
            TextView choosesubscription_paymentRequired = (TextView) findViewById(R.id.choosesubscription_paymentRequired);
            //If action is payment required I show the label
            if (AndroidChooseSubscriptionScreen.this.action != null && AndroidChooseSubscriptionScreen.this.action.equals("paymentRequired")) {
                // The label becomes visible only for the "paymentRequired" action; otherwise it
                // keeps its layout visibility.
                choosesubscription_paymentRequired.setText(localization.getLanguage("choosesubscription_lblPaymentRequired"));
                choosesubscription_paymentRequired.setVisibility(View.VISIBLE);
            }
            if (current != null && current.getSubscriptionPlan() != null) {
        
                // Tells the controller which plan is current before it builds the payment message.
                chooseSubscriptionScreenController.setCurrentPlan(current.getSubscriptionPlan());

                // The label text is replaced by the controller's version of the message even when
                // the label stays hidden.
                choosesubscription_paymentRequired.setText(chooseSubscriptionScreenController.managePaymentRequiredMethod(localization.getLanguage("choosesubscription_lblPaymentRequired")));

                // Build the current plan view
                TextView currentPlanTitle = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblcurrentLabel);
                TextView currentSubscriptionTitle = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblcurrentplan_title);
                TextView currentSubscriptionDescription = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblcurrentplan_description);    

                currentPlanTitle.setText(localization.getLanguage("choosesubscription_lblCurrentLabel"));            
                currentSubscriptionTitle.setText(current.getSubscriptionPlan().getDisplayName());        

                currentSubscriptionDescription.setText(current.getSubscriptionPlan().getDescription());

                String nextRenewal = current.getNextRenewal();
                // An expiration line only makes sense for a renewing plan: with no renewal date,
                // or a period of "forever", the else branch hides the whole expiration block.
                if (nextRenewal != null && !current.getSubscriptionPlan().getPeriod().equals("forever")) {

                    // The server date string is parsed to a Calendar, then its epoch milliseconds
                    // are formatted the way the device settings show dates.
                    Calendar cal = DateUtil.parseDateTime(nextRenewal);
                    String date = localization.getDateFormattedLikeOSSettings(cal.getTime().getTime());
                    TextView expirationView = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblexpiration);
                    expirationView.setText(date);
                    // The renewal link is shown only when the customization allows cancelling;
                    // otherwise it is hidden below.
                    if (customization.isSubscriptionCancelShown()) {
                        final TextView choosesubscription_lblUnsubscribe = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblUnsubscribe);

                        String status;
                        // An "active" subscription offers cancelling its renewal; any other status
                        // relabels the date as an expiration and offers enabling renewal.
                        if (current.getStatus().equals("active")) {
                            status = localization.getLanguage("choosesubscription_lblCancel_renewal");
                        } else {
                            TextView expirationText = (TextView) currentSubscriptionView.findViewById(R.id.choosesubscription_lblexpirationText);
                            expirationText.setText(localization.getLanguage("choosesubscription_lblExpiration"));
                            status = localization.getLanguage("choosesubscription_lblEnable_renewal");
                        }
                        
                        // Hide the expiration while a payment is required
                        if ("payment_required".equals(current.getStatus())) {
                            currentSubscriptionView.findViewById(R.id.choosesubscription_lblexpiration).setVisibility(View.GONE);
                            currentSubscriptionView.findViewById(R.id.choosesubscription_lblexpirationText).setVisibility(View.GONE);
                        }

                        // The whole text gets an underline span so the label reads as a link.
                        SpannableString content = new SpannableString(status);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        choosesubscription_lblUnsubscribe.setText(content);                    

                        choosesubscription_lblUnsubscribe.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Manage status to unsubscribe or to cancel unsubscription
                                int status;
                                // The status is read again at click time: "active" sends 6 (cancel
                                // renewal), anything else sends 7 (enable renewal).
                                if (current.getStatus().equals("active")) {
                                    status = 6;
                                } else {
                                    status = 7;
                                }
                                chooseSubscriptionScreenController.setStatus(status);
                            }
                        });
                        
                        choosesubscription_lblUnsubscribe.setVisibility(View.VISIBLE);

                    } else {
                        // Customization hides cancelling, so the link is removed.
                        currentSubscriptionView.findViewById(R.id.choosesubscription_lblUnsubscribe).setVisibility(View.GONE);
                    }
                } else {
                    // Hides the date, its caption and the renewal link together.
                    View layExpiration = currentSubscriptionView.findViewById(R.id.choosesubscription_layexpiration);
                    layExpiration.setVisibility(View.GONE);
                }

            } else {
                // With no current plan the header keeps only its label area; title, description
                // and expiration are hidden.
                findViewById(R.id.choosesubscription_layprogress).setVisibility(View.GONE);
                currentSubscriptionView.findViewById(R.id.choosesubscription_lblcurrentplan_title).setVisibility(View.GONE);
                currentSubscriptionView.findViewById(R.id.choosesubscription_lblcurrentplan_description).setVisibility(View.GONE);
                currentSubscriptionView.findViewById(R.id.choosesubscription_layexpiration).setVisibility(View.GONE);

            }

            ListView subscriptionsListview = (ListView) findViewById(R.id.subscriptions_list);
            // The header is added before setAdapter, which older platform versions require for
            // header views.
            subscriptionsListview.addHeaderView(currentSubscriptionView);
            
            // The adapter reads the same Vector passed in here, so its row count follows that
            // list.
            subscriptionsListview.setAdapter(new SubscriptionsAdapter(available, chooseSubscriptionScreenController));
            LinearLayout progress = (LinearLayout)findViewById(R.id.choosesubscription_layprogress);
            // Loading is finished, so the progress block gives way to the subscription container.
            progress.setVisibility(View.GONE);

            LinearLayout subContainer = (LinearLayout)findViewById(R.id.choosesubscription_laysubcontainer);
            subContainer.setVisibility(View.VISIBLE);
            
            
            // A "plan" extra in the launching intent starts status 1 for that plan name once the
            // list is on screen.
            if (AndroidChooseSubscriptionScreen.this.getIntent().getExtras() != null) {
                String plan = getIntent().getExtras().getString("plan");
                if (plan != null) {
                    chooseSubscriptionScreenController.setStatus(1, plan);
                }
            }
    }});         
    }
    
    /**
     * The activity itself is the UI object the controller works with.
     */
    public Object getUiScreen() {
        return this;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
    
    /**
     * Flattens a SubscriptionPlan into a Parcel; writeToParcel and the Parcel constructor must
     * keep the same field order, or every later field is read into the wrong slot.
     */
    private class ParcelablePlan implements Parcelable {

        protected SubscriptionPlan plan;

        public ParcelablePlan(SubscriptionPlan plan) {
            this.plan = plan;
        }
        /**
         * Reads the fields back in the order writeToParcel writes them.
         */
        public ParcelablePlan(Parcel source) {
            
            String name = source.readString();
            String displayName = source.readString();
            String description = source.readString();
            String messageCode = source.readString();
            // Booleans travel as one-element arrays because Parcel offers writeBooleanArray on all
            // platform versions, while a single-boolean write is only in newer ones.
            boolean[] activatable = new boolean[1];
            source.readBooleanArray(activatable);
            double price = source.readDouble();
            String currency = source.readString();
            String quota  = source.readString();
            String period = source.readString();
            boolean[] defaultPlan = new boolean[1];
            source.readBooleanArray(defaultPlan);
            
            // The SubscriptionPlan constructor takes price before activatable, which is not the
            // order they are read in.
            plan = new SubscriptionPlan(name, displayName, description, messageCode, price, 
                    activatable[0], currency, quota, period, defaultPlan[0]);
            
        }
        public SubscriptionPlan getPlan() {
            return plan;
        }
        
        public int describeContents() {
            return 0;
        }

        /**
         * Order: name, displayName, description, messageCode, activatable, price, currency, quota,
         * period, defaultPlan.
         */
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(plan.getName());
            dest.writeString(plan.getDisplayName());
            dest.writeString(plan.getDescription());
            dest.writeString(plan.getMessageCode());
            dest.writeBooleanArray(new boolean[]{plan.isActivatable()});
            dest.writeDouble(plan.getPrice());
            dest.writeString(plan.getCurrency());
            dest.writeString(plan.getQuota());
            dest.writeString(plan.getPeriod());
            dest.writeBooleanArray(new boolean[]{plan.isDefaultPlan()});

        }

        /**
         * Rebuilds instances through the Parcel constructor and sizes arrays for unparcelling.
         */
        public class PPCreator implements Parcelable.Creator<ParcelablePlan> {

            public ParcelablePlan createFromParcel(Parcel source) {
                return new ParcelablePlan(source);
            }

            public ParcelablePlan[] newArray(int size) {
                return new ParcelablePlan[size];
            }
        }

    }

    /**
     * Adds the subscription's renewal date and status after the plan fields, so the current
     * subscription can be saved as one Parcelable.
     */
    private class ParcelablePlanInfo extends ParcelablePlan {

        private SubscriptionInfo subscriptionInfo;

        public ParcelablePlanInfo(SubscriptionInfo subscriptionInfo) {
            // The plan part is stored through the parent so the plan fields are written first.
            super(subscriptionInfo.getSubscriptionPlan());
            this.subscriptionInfo = subscriptionInfo;
        }
        /**
         * The parent reads the plan fields first, leaving the Parcel positioned at the renewal and
         * status strings.
         */
        public ParcelablePlanInfo(Parcel source) {
            super(source);
            String renewal = source.readString();
            String status = source.readString();
            // The rebuilt SubscriptionInfo takes its name from the restored plan and gets that
            // plan attached, as setSubscriptions needs getSubscriptionPlan().
            subscriptionInfo = new SubscriptionInfo(plan.getName(), renewal, status);
            subscriptionInfo.setSubscriptionPlan(plan);
        }
        public SubscriptionInfo getSubscriptionInfo() {
            return subscriptionInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parent writes first so the order matches the Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeString(subscriptionInfo.getNextRenewal());
            dest.writeString(subscriptionInfo.getStatus());
        }

        /**
         * Builds ParcelablePlanInfo from a Parcel and sizes arrays for unparcelling.
         */
        public class PPICreator implements Parcelable.Creator<ParcelablePlanInfo> {

            public ParcelablePlanInfo createFromParcel(Parcel source) {
                return new ParcelablePlanInfo(source);
            }

            public ParcelablePlanInfo[] newArray(int size) {
                return new ParcelablePlanInfo[size];
            }
        }
    }

    /**
     * Static, so rows hold only the controller and the plan list and no reference to the activity;
     * each row shows one plan with a choose button.
     */
    protected static class SubscriptionsAdapter extends BaseAdapter {
        ChooseSubscriptionScreenController chooseSubscriptionScreenController;
        Vector<SubscriptionPlan> subscriptionPlans;

        public SubscriptionsAdapter(Vector<SubscriptionPlan> availablePlans, ChooseSubscriptionScreenController chooseSubscriptionScreenController) {
            this.chooseSubscriptionScreenController = chooseSubscriptionScreenController;
            subscriptionPlans = availablePlans;
        }

        public int getCount() {
            return subscriptionPlans.size();
        }

        public SubscriptionPlan getItem(int i) {
            return subscriptionPlans.get(i);
        }

        /**
         * The row position doubles as its id, as plans carry no numeric key here.
         */
        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused; a new one is inflated only when the list has none to give.
            if(view == null) {
                view = createAvailableSubscriptionView(viewGroup); 
            }
            // Binding runs on every call, because a recycled row may still show another plan and
            // carry that plan's click listener.
            bindAvailablePlanView(view, getItem(i));
            return view;
        }

        private View createAvailableSubscriptionView(ViewGroup parent) {           
            // Inflated against the parent with attachToRoot false, so the XML layout parameters
            // apply while the ListView still adds the row itself.
            final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item_available, parent, false);
            return result;
        }

        private void bindAvailablePlanView(View view, final SubscriptionPlan plan) {
            final TextView displayNameView = (TextView) view.findViewById(R.id.subscriptions_item_available_display_name);
            final TextView descriptionView = (TextView) view.findViewById(R.id.subscriptions_item_available_description);
            final Button chooseButton =  (Button)view.findViewById(R.id.subscriptions_item_available_choose);
            displayNameView.setText(plan.getDisplayName());
            descriptionView.setText(plan.getDescription());
            chooseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Choosing a plan starts the controller's purchase flow for exactly the plan
                    // bound to this row.
                    chooseSubscriptionScreenController.startPurchaseProcess(plan);
                }
            });
        }
    }
    
}
