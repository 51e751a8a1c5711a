/*
 * Turns the account's storage figures, kept in the shared Configuration reached through the
 * Controller singleton, into localized labels for quota, usage, trash and premium status.
 * setAccountQuota copies an AccountQuota into the configuration and saves it. The size getters and
 * label methods then read those stored values back on each call, so the labels reflect the last
 * saved quota. Storage counts as available when quota, soft-deleted or used differs from -1. When
 * it is not available, the label methods return an empty string, or an "unavailable" text for the
 * quota label. Sizes are formatted with the localized MB and GB unit strings.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.DateUtil;
import com.gallavio.util.StringUtil;

/**
 * Controller for storage related information management. It grants the access
 * to values like quota, used, free and the related strings like max space, free space,
 * used space and so on.
 */
public class AccountStorageController {

    public AccountStorageController() {}

    public void setAccountQuota(AccountQuota accountQuota) {

        // A null quota leaves the previously stored values in place and skips the save.
        if (accountQuota != null) {
            getConfiguration().setOldSpaceQuota(accountQuota.getQuota());
            getConfiguration().setOldSpaceFree(accountQuota.getFree());
            getConfiguration().setOldSpaceSoftDeleted(accountQuota.getSoftdeleted());
            getConfiguration().setOldSpaceUsed(accountQuota.getUsed());
            getConfiguration().setOldSpaceIsUnlimited(accountQuota.isUnlimited());
            // Saving once after all five setters writes the whole quota together.
            getConfiguration().save();
        }
    }

    public boolean isStorageAvailable() {
        // -1 marks an unknown value. The free amount is not part of this check, so a stored free
        // value alone does not make storage available.
        return (getQuota() != -1 || getSoftDelete() != -1 || getUsed() != -1);
    }


    // "Unlimited": the account has no quota limitation.
    public boolean isUnlimited() {
        return getConfiguration().isOldSpaceIsUnlimited();
    }

    public String getTrashLabel() {
        String lblTrash = "";

        if(isStorageAvailable()) {
            lblTrash = getLocalization().getLanguage("placeholder_acct_settings_storage_trash");
            // ${N} in the trash template is replaced with the formatted soft-deleted size.
            lblTrash = StringUtil.replaceAll(lblTrash, "${N}", StringUtil.getFormattedSize(getSoftDelete(),
                                                                         getLocalization().getLanguage("accountsettings_unitsMB"),
                                                                         getLocalization().getLanguage("accountsettings_unitsGB")));

        }
        return lblTrash;
    }

    public String getUsedAmountLabel() {
        String lblUsedAmount = "";
        if (isStorageAvailable()) {
            lblUsedAmount = getLocalization().getLanguage("unlimited_storage");
            // Unlimited accounts keep the "unlimited_storage" text, since there is no quota to
            // compute a percentage against.
            if (!isUnlimited()) {
                lblUsedAmount = getLocalization().getLanguage("placeholder_acct_settings_storage_used_amount");

                // Progress derives the used percentage from the used and quota values, and the
                // integer result replaces the percentage placeholder.
                int percentageUsed = new Progress(getUsed(), getQuota()).getPercentage();
                lblUsedAmount = StringUtil.replaceAll(lblUsedAmount, "${STORAGE_USED_PERCENTAGE}", Integer.toString(percentageUsed));

            }
        }

        return lblUsedAmount;
    }

    public long getUsed() {
        return getConfiguration().getOldSpaceUsed();
    }

    public String getQuotaLabel() {
        // Starts with the unavailable text, so that text is returned when no storage figure is
        // known.
        String lblQuota = getLocalization().getLanguage("accountsettings_lblQuotaUnavailable");
        if (isStorageAvailable()) {
            if (isUnlimited()) {

                lblQuota = getLocalization().getLanguage("accountsettings_lblUnlimited_plan");
                // For unlimited plans the label shows how much is used instead of a limit.
                lblQuota = StringUtil.replaceAll(lblQuota, "${USED}", StringUtil.getFormattedSize(getUsed(),
                                                                                  getLocalization().getLanguage("accountsettings_unitsMB"),
                                                                                  getLocalization().getLanguage("accountsettings_unitsGB")));
            } else {
                lblQuota = StringUtil.getFormattedSize(getQuota(),
                                                       getLocalization().getLanguage("accountsettings_unitsMB"),
                                                       getLocalization().getLanguage("accountsettings_unitsGB"));
            }
        }
        return lblQuota;
    }

    public String getUsedLabel() {
        String lblUsed = "";
        if (isStorageAvailable()) {

            if(!isUnlimited()) {
                lblUsed = getLocalization().getLanguage("placeholder_acct_settings_storage");
                String l;
                // When a positive free amount is stored, used space is derived as quota minus
                // free, e.g. quota 1000 and free 400 gives 600. With zero or negative free, the
                // full quota is shown as used.
                if(getFreeQuota() > 0) {
                    l = StringUtil.getFormattedSize(getQuota() - getFreeQuota(),
                            getLocalization().getLanguage("accountsettings_unitsMB"),
                            getLocalization().getLanguage("accountsettings_unitsGB"));

                } else {
                    l = StringUtil.getFormattedSize(getQuota(),
                            getLocalization().getLanguage("accountsettings_unitsMB"),
                            getLocalization().getLanguage("accountsettings_unitsGB"));
                }

                String r = StringUtil.getFormattedSize(getQuota(),
                        getLocalization().getLanguage("accountsettings_unitsMB"),
                        getLocalization().getLanguage("accountsettings_unitsGB"));

                // ${I} receives the used amount and ${N} the total quota, so the label reads as
                // used out of total.
                lblUsed = StringUtil.replaceAll(lblUsed, "${I}", l);
                lblUsed = StringUtil.replaceAll(lblUsed, "${N}", r);
            } else {
                // Unlimited
                lblUsed = getLocalization().getLanguage("placeholder_acct_settings_storage_unlimited");
                String l = StringUtil.getFormattedSize(getUsed(),
                        getLocalization().getLanguage("accountsettings_unitsMB"),
                        getLocalization().getLanguage("accountsettings_unitsGB"));
                lblUsed = StringUtil.replaceAll(lblUsed, "${I}", l);

            }
        }
        return lblUsed;
    }

    public long getQuota() {
        // Reaches the configuration through the Controller directly, which is the same object
        // getConfiguration returns.
        return Controller.getInstance().getConfiguration().getOldSpaceQuota();
    }

    public long getFreeQuota() {
        return getConfiguration().getOldSpaceFree();
    }

    public Localization getLocalization() {
        return Controller.getInstance().getLocalization();
    }

    public Configuration getConfiguration() {
        // Every stored figure is read through this on each call, so this controller caches no
        // values of its own.
        return Controller.getInstance().getConfiguration();
    }

    private long getSoftDelete() {
        return getConfiguration().getOldSpaceSoftDeleted();
    }

    /**
     * @return the Premium period description to be shown to the user
     */
    public String getPremiumEnabledString() {
        if (getConfiguration().getPremiumEnabled()) {
            // Uses String.replace for the ${DATE} placeholder, filled with the premium end date in
            // long format, unlike the other labels, which use StringUtil.replaceAll.
            return getLocalization().getLanguage("premium_expires").replace("${DATE}",
                DateUtil.getLongFormatDate(getConfiguration().getPremiumTo()));
        } else {
            return getLocalization().getLanguage("premium_disabled");
        }
    }
}
