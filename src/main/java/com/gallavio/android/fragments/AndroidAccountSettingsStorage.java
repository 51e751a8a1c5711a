/*
 * Account-settings storage panel showing used space, trash space, a pie chart of used versus free
 * storage, a premium-status label, and subscription and upgrade buttons whose visibility comes
 * from SubscriptionHelper. The fragment is retained across configuration changes: localization,
 * configuration and customization are fetched once in onCreate, while the Screen, the controller
 * and all view references are bound again in every onCreateView. View creation ends by calling
 * endLoadingQuota with the cached quota; endLoadingQuota rebuilds the pie from
 * AccountStorageController, then calls setQuota, which posts the label updates to the UI thread.
 * startLoadingQuota and disableQuota let callers show the loading indicator or hide the quota
 * views.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.chart.PieSlice;
import com.gallavio.android.controller.SubscriptionHelper;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsStorageController;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;

/**
 * Show storage data in the account section.
 */
public class AndroidAccountSettingsStorage extends BasicFragment {

    private TextView trashStorage;
    private TextView usedStorage;
    private TextView usedStorageAmount;
    private PieGraph pieGraph;
    private View loadingQuotaView;
    private TextView premiumEnabled;

    private Screen screen;
    private Localization localization;
    private Configuration configuration;
    private Customization customization;
    private LinearLayout trashLayout;
    private AccountSettingsStorageController accountSettingsStorageController;

    AppInitializer appInitializer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance outlives its views, which is why every view field is reassigned in
        // each onCreateView instead of being kept.
        setRetainInstance(true);
        appInitializer = AppInitializer.i(getActivity());
        localization = appInitializer.getLocalization();
        configuration = appInitializer.getConfiguration();
        customization = appInitializer.getCustomization();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set on each view creation, so a retained instance uses the current activity. The host
        // activity must implement Screen, or this cast throws ClassCastException.
        screen = (Screen) getActivity();
        accountSettingsStorageController = new AccountSettingsStorageController(appInitializer.getController(), screen);

        View rootView = inflater.inflate(R.layout.actaccountsettings_storage, container, false);
        trashLayout = (LinearLayout) rootView.findViewById(R.id.accountsettings_layouttrashstorage);
        trashStorage = (TextView) rootView.findViewById(R.id.accountsettings_lbltrashstorage);
        usedStorage = (TextView) rootView.findViewById(R.id.accountsettings_lblusedspace);
        usedStorageAmount = (TextView) rootView.findViewById(R.id.accountsettings_lblusedspace_amount);
        pieGraph = (PieGraph) rootView.findViewById(R.id.piegraph);
        loadingQuotaView = rootView.findViewById(R.id.accountsettings_loadingquotaprogress);
        premiumEnabled = (TextView) rootView.findViewById(R.id.accountsettings_lblpremiumenabled);
        Button btnSubscription = (Button) rootView.findViewById(R.id.accountsettings_btnsubscription);
        final Button btnUpgradeUrl = (Button) rootView.findViewById(R.id.accountsettings_btnupgradeurl);
        SubscriptionHelper subscriptionHelper = SubscriptionHelper.getNewInstance();
        // Visibility is decided once per view creation; the click listener below is attached
        // whether or not the button is shown.
        if (subscriptionHelper.isSubscriptionButtonAvailable()) {
            btnSubscription.setVisibility(View.VISIBLE);
        } else {
            btnSubscription.setVisibility(View.GONE);
        }

        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptionHelper.showSubscriptionScreen(getActivity(), screen);
            }
        });

        //If not enabled, remove the link
        if (subscriptionHelper.isUpgradeLinkAvailable()) {
            btnUpgradeUrl.setVisibility(View.VISIBLE);
        } else {
            btnUpgradeUrl.setVisibility(View.GONE);
        }

        // Set-up the premium enabled
        premiumEnabled.setVisibility(View.VISIBLE);
        AccountStorageController accountController = new AccountStorageController();
        premiumEnabled.setText(accountController.getPremiumEnabledString());

        // Set up upgrade url link
        String link = btnUpgradeUrl.getText().toString();
        // The button's layout text serves as a template: its ${APP_NAME} placeholder is replaced
        // with the localized app name before the text is shown.
        link = StringUtil.replaceAll(link, "${APP_NAME}", localization.getLanguage("app_name"));
        btnUpgradeUrl.setText(link);
        btnUpgradeUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptionHelper.showSubscriptionScreen(getActivity(), screen);
            }
        });

        trashLayout = (LinearLayout) rootView.findViewById(R.id.accountsettings_layouttrashstorage);
        // This relies on the subscription button's visibility having been set above: the trash row
        // is anchored to the bottom when the button is gone and to the top when it is shown.
        if (btnSubscription.getVisibility() == View.GONE) {
            trashLayout.setGravity(Gravity.BOTTOM);
        } else {
            trashLayout.setGravity(Gravity.TOP);
        }

        //load quota from caches
        AccountQuotaHandler accountQuotaHandler = new AccountQuotaHandler(configuration);
        // The cached quota is read without a network call, so the panel is filled right away; the
        // views must already be bound because endLoadingQuota and setQuota write to them.
        endLoadingQuota(accountQuotaHandler.getAccountQuotaWithoutConnection());

        return rootView;
    }

    /**
     * The work is posted with runOnUiThread, so callers may be on any thread, but getActivity must
     * be non-null, meaning the fragment must still be attached when this is called.
     */
    public void setQuota(final String usedAmount, final String quota, final String trashSpace, final String usedSpace, final boolean isUnlimited) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the global controller's localization if the one fetched in
                // onCreate is null.
                if (localization == null) {
                    localization = Controller.getInstance().getLocalization();
                }
                // A null or empty quota label changes no view, so the loading indicator stays in
                // whatever state it was.
                if (StringUtil.isNotNullNorEmpty(quota)) {
                    if (loadingQuotaView != null) {
                        loadingQuotaView.setVisibility(View.GONE);
                    }
                    if (usedStorageAmount != null) {
                        usedStorageAmount.setVisibility(View.VISIBLE);
                        usedStorageAmount.setText(usedAmount);
                    }
                    // When the quota label equals the localized 'unavailable' text, ignoring case,
                    // that text is shown in the used-storage label and the trash label is hidden
                    // but keeps its space.
                    if (quota.equalsIgnoreCase(localization.getLanguage("accountsettings_lblQuotaUnavailable"))) {
                        if (trashStorage != null) {
                            trashStorage.setVisibility(View.INVISIBLE);
                        }
                        if (usedStorage != null) {
                            usedStorage.setVisibility(View.VISIBLE);
                            usedStorage.setText(quota);
                        }
                    } else {
                        if (usedStorage != null) {
                            usedStorage.setText(usedSpace);
                        }
                        if (trashStorage != null) {
                            trashStorage.setVisibility(View.VISIBLE);
                            trashStorage.setText(trashSpace);
                        }

                        if (pieGraph != null) {
                            // An unlimited account hides the pie instead of redrawing it;
                            // otherwise invalidate redraws it with the slices set in
                            // endLoadingQuota.
                            if (isUnlimited) {
                                pieGraph.setVisibility(View.INVISIBLE);
                            } else {
                                pieGraph.invalidate();
                            }
                        }
                        usedStorage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other updaters this does not post to the UI thread and does not null-check the
     * views, so it must be called on the UI thread after onCreateView.
     */
    public void disableQuota() {
        usedStorage.setVisibility(View.GONE);
        usedStorageAmount.setVisibility(View.GONE);
        trashStorage.setVisibility(View.GONE);
        loadingQuotaView.setVisibility(View.GONE);
    }

    /**
     * Shows the loading indicator and hides the amount and used labels; the trash label becomes
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void startLoadingQuota() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingQuotaView.setVisibility(View.VISIBLE);
                usedStorageAmount.setVisibility(View.GONE);
                usedStorage.setVisibility(View.GONE);
                trashStorage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The pie is drawn only when storage data is available, the account is not unlimited and the
     * graph view exists; the labels are refreshed through setQuota on every call, using values
     * from a new AccountStorageController.
     */
    public void endLoadingQuota(AccountQuota accountQuota) {
        AccountStorageController accountController = new AccountStorageController();

        //Draw pie
        if ((accountController.isStorageAvailable()) && (accountController.isUnlimited() == false) && (pieGraph != null)) {
            String textUsed = String.valueOf(accountController.getUsed());
            // Used and free values go through the same StringUtil conversion before
            // Float.parseFloat; a string that does not parse as a float throws
            // NumberFormatException.
            float used = Float.parseFloat(StringUtil.getTheSameUnitsSizeValue(textUsed));

            //Reset pie
            pieGraph.removeSlices();
            // Old slices are cleared first so repeated calls do not stack up; if the fragment is
            // not added, resources cannot be read and the pie is left empty.
            PieSlice slice = new PieSlice();
            // Resources are only available while the fragment is attached
            if (isAdded()) {
                slice.setColor(getResources().getColor(R.color.fg_chart_color));
                slice.setValue(used);
                pieGraph.addSlice(slice);

                String textFree = String.valueOf(accountController.getFreeQuota());
                float free = Float.parseFloat(StringUtil.getTheSameUnitsSizeValue(textFree));
                // A free value of zero or less adds no second slice, so a full account is drawn as
                // a single used slice.
                if (free > 0) {
                    PieSlice slice2 = new PieSlice();
                    slice2.setColor(getResources().getColor(R.color.bg_chart_color));
                    slice2.setValue(free);
                    pieGraph.addSlice(slice2);
                }
            }
        }

        setQuota(accountController.getUsedAmountLabel(), accountController.getQuotaLabel(),
                accountController.getTrashLabel(), accountController.getUsedLabel(),
                accountController.isUnlimited());
    }

}
