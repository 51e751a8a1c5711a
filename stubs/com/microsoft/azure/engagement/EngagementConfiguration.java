// Stand-in for com.microsoft.azure.engagement.EngagementConfiguration (Azure Mobile Engagement SDK,
// never published to a Maven repository): the settings the agent starts with.
package com.microsoft.azure.engagement;

/**
 * The configuration of the {@link EngagementAgent}.
 */
public class EngagementConfiguration {

    private String connectionString;

    public EngagementConfiguration() {
    }

    /** Sets the connection string of the Engagement application (its endpoint and keys). */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /** Returns the connection string. */
    public String getConnectionString() {
        return connectionString;
    }
}
