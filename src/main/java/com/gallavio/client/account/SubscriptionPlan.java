package com.gallavio.client.account;

/**
 * A subscription plan as described by the server's subscription/plan call.
 */
public class SubscriptionPlan {

    private final String name;
    private final String displayName;
    private final String description;
    private final String messageCode;
    private final double price;
    private final boolean activatable;
    private final String currency;
    private final String quota;
    private final String period;
    private final boolean defaultPlan;

    public SubscriptionPlan(String name, String displayName, String description, String messageCode,
            double price, boolean activatable, String currency, String quota, String period,
            boolean defaultPlan) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.messageCode = messageCode;
        this.price = price;
        this.activatable = activatable;
        this.currency = currency;
        this.quota = quota;
        this.period = period;
        this.defaultPlan = defaultPlan;
    }

    /** The plan id the server knows it by. */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** May be null. */
    public String getMessageCode() {
        return messageCode;
    }

    public double getPrice() {
        return price;
    }

    /** True when the user may switch to this plan. */
    public boolean isActivatable() {
        return activatable;
    }

    /** May be null. */
    public String getCurrency() {
        return currency;
    }

    /** May be null. */
    public String getQuota() {
        return quota;
    }

    /** The renewal period, e.g. "forever"; may be null. */
    public String getPeriod() {
        return period;
    }

    /** True for the plan users have by default. */
    public boolean isDefaultPlan() {
        return defaultPlan;
    }
}
