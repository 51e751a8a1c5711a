/*
 * Holds the subscription state read from the server: plan name, renewal and deletion dates, status
 * string and an optional premium window. A SubscriptionPlan can be attached later through its
 * setter. Apart from status and the attached plan, values are fixed by the constructors.
 */
package com.gallavio.client.account;

/**
 * Contains common/useful subscription data retrieved from the server
 */
public class SubscriptionInfo {
    /**
     * Status values hasStatus can be compared against; note the cancelled value is spelled
     * "canceled".
     */
    public static final String SUBSCRIPTION_STATUS_ACTIVE = "active";
    public static final String SUBSCRIPTION_STATUS_CANCELLED = "canceled";
    public static final String SUBSCRIPTION_STATUS_PAYMENT_REQUIRED = "payment_required";

    /**
     * No constructor sets this, so it is null until setSubscriptionPlan is called.
     */
    private SubscriptionPlan subscriptionPlan = null;
    private String plan;
    private String nextRenewal;
    private String status;
    private boolean premium;
    private String deleteDate;
    private String premiumFrom;
    private String premiumTo;

    /**
     * Leaves deleteDate and the premium dates null and premium false.
     */
    public SubscriptionInfo(String plan, String nextRenewal, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.status = status;
        this.premium = false;
    }

    public SubscriptionInfo(String plan, String nextRenewal, String deleteDate, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.status = status;
        this.deleteDate = deleteDate;
        this.premium = false;
    }

    /**
     * Used when the server response includes a premium object.
     */
    public SubscriptionInfo(String plan, String nextRenewal, String deleteDate, String status, boolean premium,
                            String premiumFrom, String premiumTo) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.status = status;
        this.deleteDate = deleteDate;
        this.premium = premium;
        this.premiumFrom = premiumFrom;
        this.premiumTo = premiumTo;
    }
    public String getPlan() {
        return plan;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    public SubscriptionPlan getSubscriptionPlan(){
        return this.subscriptionPlan;
    }

    public String getStatus(){
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Requires a non-null status, since equals is called on it; the comparison is exact and
     * case-sensitive.
     */
    public boolean hasStatus(String subscriptionStatus){
        return getStatus().equals(subscriptionStatus);
    }

    public boolean getPremium() { return premium; }

    public String getPremiumFrom() {
        return premiumFrom;
    }

    public String getPremiumTo() {
        return premiumTo;
    }
}
