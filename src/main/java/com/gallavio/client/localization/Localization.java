package com.gallavio.client.localization;

import java.util.List;

/**
 * Application localization functions
 */
public interface Localization {

    /**
     * Error message keys are this prefix plus the error code, with dashes replaced by underscores,
     * plus "__" and a context when one is given. For example, "HTTP-401" becomes
     * "user_message_for_error__HTTP_401", and the fallback is "user_message_for_error__generic".
     */
    public static final String USER_MESSAGE_FOR_ERROR_PREFIX = "user_message_for_error__";

    /**
     * Gets a translated string from key
     *
     * @param key the key
     */
    public String getLanguage(String key);

    /**
     * Get a string and substitute the number in the template
     *
     * @param key the key of the template
     * @param numItems the number
     */
    public String getLanguageWithNumber(String key, int numItems);

    /**
     * Get the translation of the string identified by key, choosing the
     * template based on the service supplied.
     *
     * @param key     the key
     * @param service a service name
     */
    public String getLanguageWithService(String key, String service);

    /**
     * Get the translation of the string identified by key, choosing the
     * template based on the tag supplied.
     *
     * @param key
     * @param tag
     */
    public String getLanguageWithTag(String key, String tag);

    /**
     * Get the string identified by "key" having a suffix mediaType. The format
     * is key__mediaType
     *
     * @param key
     * @param mediaType
     */
    public String getLanguageWithMediaType(String key, String mediaType);

    /**
     * Get the string identified by a key whose right part can be specified through
     * a list of suffixes
     *
     * @param key
     * @param suffixes
     */
    public String getLanguageWithSuffixes(String key, String ... suffixes);


    /**
     * Get the translation of the string identified by key, choosing the
     * template based on the source supplied.
     *
     * @param key     the key
     * @param source  a source name
     */
    public String getLanguageWithSource(String key, String source);

    /**
     * Get the translation of the string identified by key, choosing the
     * template based on the tag and on the number of elements expressed
     * by numItems. The template must be key__{NUMBER OF ELEMENT} if no tag is
     * specified or key__{TAG_NAME}__{NUMBER OF ELEMENTS} otherwise.
     *
     * @param key
     * @param tag
     * @param numItems
     */
    public String getLanguageWithNumber(String key, String tag, int numItems);

    /**
     * Get a time value formatted according to current locale.
     *
     * @param timeMillis
     *            number of millisconds since January 1, 1970
     */
    public String getTime(long timeMillis);

    /**
     * Get a date value formatted according to current locale.
     * The method getDateFormattedLikeOSSettings(long) can be used to have a formatted date according to the settings of the OS.
     *
     * @param timeMillis
     *            number of millisconds since January 1, 1970
     */
    @Deprecated
    public String getDate(long timeMillis);

    /**
     * Get a date value formatted according to the settings of the OS.
     *
     * @param timeMillis
     *            number of milliseconds since January 1, 1970
     * @return A formated date according to the OS settings
     */
    public String getDateFormattedLikeOSSettings(long timeMillis);

    /**
     * Get a date value formatted according to the settings of the OS, for a cover.
     *
     * @param timeMillis
     *            number of milliseconds since January 1, 1970
     * @return A formated date according to the OS settings
     */
    public String getDateFormattedLikeOSSettingsForCover(long timeMillis);

    /**
     * Get a date range formatted according to the settings of the OS, for a cover.
     *
     * @param startTimeMillis start date in number of milliseconds since January 1, 1970
     * @param endTimeMillis end date in number of milliseconds since January 1, 1970
     * @return A formated dates range according to the OS settings
     */
    public String getRangeDateFormattedLikeOSSettingsForCover(long startTimeMillis, long endTimeMillis);

    /**
     * Get a the name of the day of the week.
     * @param dateMillis
     *            number of millisconds since January 1, 1970
     */
    public String getWeekDay(long dateMillis);

    /**
     * Get the name of the month and the year of the passed date
     * @param dateMillis
     *            number of millisconds since January 1, 1970
     */
    public String getMonthYear(long dateMillis);

    /**
     * Gets a string from the error code
     *
     * @param errorCode the error code
     */
    public String getLanguageWithErrorCode(String errorCode);

    /**
     * Gets a string from the error code
     *
     * @param errorCode the error code
     * @param context the context suffix, or null
     */
    public String getLanguageWithErrorCode(String errorCode, String context);

    /**
     * Gets a generic error string adding the context suffix.
     *
     */
    public String getLanguageGenericErrorWithContext(String context);

    /**
     * Loads all the values of a list identified by key
     * @param key
     */
    public List<String> getLanguageList(String key);
}
