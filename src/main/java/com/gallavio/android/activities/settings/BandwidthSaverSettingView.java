package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the view for the setting Bandwidth Saver It shows as default value the item "if
 * connected over Wi-Fi" (SPINNERBOX_WIFI) then we have another item "if connected to Wi-Fi and mobile".
 * Only if this is selected a checkbox appears with the possibility to exclude large items as videos
 */
public class BandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {

    /**
     * Spinner values, not the stored status codes. The stored codes are 1 for Wi-Fi only, 0 for
     * Wi-Fi and mobile, and 2 for Wi-Fi and mobile excluding large items.
     */
    private final int SPINNERBOX_WIFI = 0, SPINNERBOX_WIFI_3G = 1;

    private TextView bandwithSaverDescription;
    private CheckBox bandwithSaverLargeFile;
    private Spinner bandwidthSaverSpinner;

    /**
     * Status read in loadSettings. hasChanges compares the current spinner and checkbox status
     * against it.
     */
    private int originalBandwidthStatus;
    private BandwidthAdapter adapter;

    /**
     * Constructor
     * @param context
     */
    public BandwidthSaverSettingView(Context context) {
        super(context);

        AppInitializer ap = AppInitializer.i(getContext());
        final Localization loc = ap.getLocalization();
        final Customization customization = ap.getCustomization();
        final Configuration configuration = ap.getConfiguration();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        this.addView(view);

        bandwithSaverDescription = (TextView)this.findViewById(R.id.settings_lblbandwidthitemdescription);
        bandwithSaverLargeFile = (CheckBox)this.findViewById(R.id.settings_lblbandwidthlargeitem);

        bandwidthSaverSpinner = (Spinner)view.findViewById(R.id.settings_spibandwidthsaver);
        bandwidthSaverSpinner.setPrompt(loc.getLanguage("settings_spibandwidthprompt"));

        // The portal URL has its protocol stripped before it is put in place of ${PORTAL_URL} in
        // both descriptions.
        String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        List<BandwidthItem> listItems = new ArrayList<>();

        //Add the spinner values and the corresponding description
        listItems.add(new BandwidthItem(
                loc.getLanguage("settings_spibandwidthwifionly"),
                StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifionly_desc"), "${PORTAL_URL}", portalUrl),
                SPINNERBOX_WIFI));
        listItems.add(new BandwidthItem(
                loc.getLanguage("settings_spibandwidthwifimobile"),
                StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifimobile_desc"), "${PORTAL_URL}", portalUrl),
                SPINNERBOX_WIFI_3G));

        //Add label to the large file checkbox
        String bandwithSaverLargeItemText = loc.getLanguage("settings_lblbandwidthlargeitem");
        // The threshold is formatted with the localized MB or GB unit and put in place of ${N} in
        // the checkbox label.
        String maxVideoSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeThresholdForBWS(),
                loc.getLanguage("accountsettings_unitsMB"), loc.getLanguage("accountsettings_unitsGB"));
        bandwithSaverLargeItemText = StringUtil.replaceAll(bandwithSaverLargeItemText, "${N}", maxVideoSizeFormatted);
        bandwithSaverLargeFile.setText(bandwithSaverLargeItemText);

        //Assign the ArrayAdapter to the spinner
        adapter = new BandwidthAdapter(context, R.layout.vwspinner_item, listItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bandwidthSaverSpinner.setAdapter(adapter);
        bandwidthSaverSpinner.setOnItemSelectedListener
                (new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        BandwidthItem item = (BandwidthItem) parent.getItemAtPosition(position);
                        BandwidthSaverSettingView.this.showItemDescription(item);
                        // Showing the checkbox reloads its checked state from the configuration.
                        // Leaving Wi-Fi and mobile and coming back drops an unsaved change to the
                        // checkbox.
                        BandwidthSaverSettingView.this.showLargeItemCheckBox(item, configuration);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                });
    }

    /**
     * See if anything has changed in the setting
     * @return true if configuration status changed from its original value (set in loadSettings)
     */
    public boolean hasChanges() {
        // Compares status codes, not widget states. While Wi-Fi only is selected, toggling the
        // checkbox never counts as a change.
        return (originalBandwidthStatus != getBandwidthSaverStatus());
    }

    /**
     * Load settings
     */
    public void loadSettings(Configuration configuration, boolean fromScratch) {
        // Order matters. The spinner and checkbox are set first, so the item read back below is
        // the one selected for this status.
        originalBandwidthStatus = configuration.getBandwidthSaverStatus();

        setBandwidthSaverValue(originalBandwidthStatus);
        setBandwidthSaverLargeItem(originalBandwidthStatus);

        BandwidthItem item = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
        showItemDescription(item);
        showLargeItemCheckBox(item, configuration);
    }

    /**
     * Save settings
     * @param conf
     */
    public void saveSettings(Configuration conf) {
        int bandwidthSaverStatus = getBandwidthSaverStatus();

        conf.setBandwidthSaverStatus(bandwidthSaverStatus);
    }

    /**
     * Returns the status to put for the bandwidth saver setting
     * @return 1 if value of spinner is SPINNERBOX_WIFI
     *         2 if value of spinner is SPINNERBOX_WIFI_3G and large items are excluded
     *         0 otherwise
     */
    public int getBandwidthSaverStatus() {
        // Assumes an item is selected. The adapter always holds both items, so after loadSettings
        // there is one.
        BandwidthItem selectedMode = (BandwidthItem)bandwidthSaverSpinner.getSelectedItem();
        int spinnerValue = selectedMode.configValue;
        boolean largeItemDisabled = bandwithSaverLargeFile.isChecked();

        if (spinnerValue == SPINNERBOX_WIFI) {
            return 1;
        } else if (spinnerValue == SPINNERBOX_WIFI_3G && !largeItemDisabled) {
            return 0;
        } else if (spinnerValue == SPINNERBOX_WIFI_3G && largeItemDisabled) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Returns if large items sync over 3g should be disabled
     * @return
     */
    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwithSaverLargeFile.isChecked();
    }

    /**
     * Set the value of the spinner depending on the configuration
     * @param bandwidthStatus 1 if spinner will be set to SPINNERBOX_WIFI,
     *                        any other value if spinner will be set to SPINNERBOX_WIFI_3G
     */
    private void setBandwidthSaverValue(int bandwidthStatus) {
        // Status 1 maps to SPINNERBOX_WIFI. 0, 2 and any unknown value map to SPINNERBOX_WIFI_3G.
        // For example, a stored 2 selects Wi-Fi and mobile.
        int originalSpinnerValue = bandwidthStatus == 1 ? SPINNERBOX_WIFI :SPINNERBOX_WIFI_3G;

        // The item is matched by configValue rather than by position, so the list order can change
        // freely.
        for (int i=0; i< adapter.getCount(); i++) {
            if (adapter.getItem(i).configValue == originalSpinnerValue) {
                bandwidthSaverSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Set the value of the checkbox depending on the configuration
     * @param bandwidthStatus 2 if checkbox will be checked.
     */
    private void setBandwidthSaverLargeItem(int bandwidthStatus) {
        // Only status 2 checks the box. Status 0, 1 or any other value clears it.
        boolean isLargeItemSelected = bandwidthStatus == 2 ? true : false;
        bandwithSaverLargeFile.setChecked(isLargeItemSelected);
    }

    /**
     * The description text is hidden entirely when it is null or empty, instead of showing a blank
     * line.
     */
    private void showItemDescription(BandwidthItem item) {
        if (StringUtil.isNotNullNorEmpty(item.description)) {
            bandwithSaverDescription.setVisibility(VISIBLE);
            bandwithSaverDescription.setText(adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition()).description);
        } else {
            bandwithSaverDescription.setVisibility(GONE);
        }
    }

    private void showLargeItemCheckBox(BandwidthItem item, Configuration configuration) {
        // The large-item checkbox exists only for Wi-Fi and mobile. For Wi-Fi only it is hidden,
        // and getBandwidthSaverStatus ignores it.
        boolean show = (item.configValue == SPINNERBOX_WIFI_3G);

        bandwithSaverLargeFile.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            setBandwidthSaverLargeItem(configuration.getBandwidthSaverStatus());
        }
    }

    private class BandwidthItem {
        public final String spinnerItemValue;
        public final String description;
        public final int configValue;

        public BandwidthItem(String spinnerItemValue, String description, int configValue) {
            this.spinnerItemValue = spinnerItemValue;
            this.description = description;
            this.configValue = configValue;
        }

        @Override
        public String toString() {
            // ArrayAdapter renders each row with toString, so this is the label shown in the
            // spinner.
            return spinnerItemValue;
        }
    }

    private class BandwidthAdapter extends ArrayAdapter<BandwidthItem> {
        public BandwidthAdapter(Context context, int textViewResourceId, List<BandwidthItem> objects) {
            super(context, textViewResourceId, objects);
        }
    }
}
