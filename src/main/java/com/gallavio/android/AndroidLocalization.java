package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.gallavio.client.localization.BasicLocalization;
import com.gallavio.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Localization backed by the Android string resources: a key is the name of a string resource,
 * and a key with no resource is returned as it is.
 */
public class AndroidLocalization extends BasicLocalization {

    /** Name of the optional string resource holding the language tag to use as default locale. */
    private static final String LOCALE_RESOURCE = "locale";

    private final Context appContext;
    private final Hashtable<String, String> cache = new Hashtable<String, String>();

    public AndroidLocalization(Context context) {
        this.appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * Returns a localization reading the resources of the given context's application.
     */
    public static AndroidLocalization from(Context context) {
        return new AndroidLocalization(context);
    }

    /**
     * Returns the string resource named key, or key itself when there is none.
     */
    @Override
    public String getLanguage(String key) {
        if (key == null) {
            return null;
        }
        String value = cache.get(key);
        if (value == null) {
            Resources res = appContext.getResources();
            int id = res.getIdentifier(key, "string", appContext.getPackageName());
            value = id != 0 ? res.getString(id) : key;
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Returns the locale named by the "locale" string resource, or null when the resources name
     * none.
     */
    public Locale getLocaleFromResources() {
        String tag = getLanguage(LOCALE_RESOURCE);
        if (StringUtil.isNullOrEmpty(tag) || LOCALE_RESOURCE.equals(tag)) {
            return null;
        }
        return new Locale.Builder().setLanguageTag(tag.replace('_', '-')).build();
    }

    /**
     * Picks the template for the count (key__0, key__1, key__2 or key__n) and puts the count in
     * place of ${N}.
     */
    @Override
    public String getLanguageWithNumber(String key, int numItems) {
        return getLanguageWithNumber(key, null, numItems);
    }

    @Override
    public String getLanguageWithNumber(String key, String tag, int numItems) {
        String template = getTemplate(key, tag, numItems, true);
        return StringUtil.replaceAll(template, "${N}", String.valueOf(numItems));
    }

    @Override
    public String getLanguageWithService(String key, String service) {
        return getTemplate(key, service, 0, false);
    }

    @Override
    public String getLanguageWithTag(String key, String tag) {
        return getTemplate(key, tag, 0, false);
    }

    @Override
    public String getLanguageWithSource(String key, String source) {
        return getTemplate(key, source, 0, false);
    }

    /**
     * A template the resources lack comes back from getLanguage as its own name: the key's own
     * text is used instead.
     */
    @Override
    protected String getTemplate(String key, String tagName, int numItems, boolean numValid) {
        String value = super.getTemplate(key, tagName, numItems, numValid);
        return value.startsWith(key + LIST_TEMPLATE_SEPARATOR) ? getLanguage(key) : value;
    }

    @Override
    public String getTime(long timeMillis) {
        return DateFormat.getTimeFormat(appContext).format(new Date(timeMillis));
    }

    @Override
    @Deprecated
    public String getDate(long timeMillis) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(timeMillis));
    }

    @Override
    public String getDateFormattedLikeOSSettings(long timeMillis) {
        return DateFormat.getDateFormat(appContext).format(new Date(timeMillis));
    }

    @Override
    public String getDateFormattedLikeOSSettingsForCover(long timeMillis) {
        return DateUtils.formatDateTime(appContext, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    @Override
    public String getRangeDateFormattedLikeOSSettingsForCover(long startTimeMillis, long endTimeMillis) {
        return DateUtils.formatDateRange(appContext, startTimeMillis, endTimeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    @Override
    public String getWeekDay(long dateMillis) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(dateMillis));
    }

    @Override
    public String getMonthYear(long dateMillis) {
        return DateUtils.formatDateTime(appContext, dateMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }
}
