// Stand-in for com.microsoft.azure.engagement.EngagementAgentUtils (Azure Mobile Engagement SDK,
// never published to a Maven repository).
package com.microsoft.azure.engagement;

/**
 * Helpers of the Engagement agent.
 */
public final class EngagementAgentUtils {

    private static final String ACTIVITY_SUFFIX = "Activity";

    private EngagementAgentUtils() {
    }

    /**
     * Returns the name an activity class is reported under: its simple name without a trailing
     * "Activity" (unless that is the whole name).
     */
    public static String buildEngagementActivityName(Class<?> activityClass) {
        String name = activityClass.getSimpleName();
        if (name.endsWith(ACTIVITY_SUFFIX) && name.length() > ACTIVITY_SUFFIX.length()) {
            name = name.substring(0, name.length() - ACTIVITY_SUFFIX.length());
        }
        return name;
    }
}
