package com.gallavio.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.gallavio.client.localization.Localization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil {

    private static final long KB = 1024L;
    private static final long MB = 1024L * KB;
    private static final long GB = 1024L * MB;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * @return true if both are null or both hold the same text
     */
    public static boolean areEqualOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Replaces every occurrence of the text from with the text to (no patterns).
     *
     * @return the new string, or null for a null source
     */
    public static String replaceAll(String source, String from, String to) {
        if (source == null || isNullOrEmpty(from)) {
            return source;
        }
        return source.replace(from, to != null ? to : "");
    }

    public static String replaceAll(String source, char from, char to) {
        return source != null ? source.replace(from, to) : null;
    }

    /**
     * Splits at every occurrence of the separator text (no patterns). Empty parts are kept.
     */
    public static String[] split(String s, String separator) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.addElement(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * @return the values joined by the separator
     */
    public static String join(List<String> values, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * @return the values joined by commas, e.g. "a,b,c"
     */
    public static String toCommaSeparatedList(Collection<String> values) {
        StringBuffer sb = new StringBuffer();
        Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    public static int lastIndexOf(String s, char c) {
        return s.lastIndexOf(c);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.toLowerCase(Locale.ENGLISH).endsWith(suffix.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return the text with the first letter of each word in upper case
     */
    public static String capitalizeFirsts(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        boolean first = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(first ? Character.toUpperCase(c) : c);
            first = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /**
     * Escapes the LIKE wildcards (% and _) and the escape character itself with a backslash, for
     * a LIKE with ESCAPE '\'.
     */
    public static String escape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /**
     * @return the MD5 digest of the UTF-8 text, as lower case hex
     */
    public static String md5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * @return the text after the last dot of the file name, or null if there is no dot
     */
    public static String getFileExtension(String fileName) {
        int idx = fileName != null ? fileName.lastIndexOf('.') : -1;
        return idx >= 0 ? fileName.substring(idx + 1) : null;
    }

    public static String removeExtensionFromFilename(String fileName) {
        int idx = fileName != null ? fileName.lastIndexOf('.') : -1;
        return idx > 0 ? fileName.substring(0, idx) : fileName;
    }

    /**
     * @return the size with a unit, e.g. "1.5 GB" (B, KB, MB, GB)
     */
    public static String getFileSizeAsHuman(long size) {
        return formatSize(size, "MB", "GB");
    }

    /**
     * @return the size with a unit, the MB and GB units taken from the localization
     */
    public static String getFileSizeAsHuman(long size, Localization localization) {
        return formatSize(size, localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));
    }

    private static String formatSize(long size, String mbUnit, String gbUnit) {
        if (size < KB) {
            return size + " B";
        } else if (size < MB) {
            return oneDecimal((double) size / KB) + " KB";
        }
        return getFormattedSize(size, mbUnit, gbUnit);
    }

    /**
     * @return the size in MB, or in GB from 1 GB on, with at most one decimal, e.g. "100 MB"
     */
    public static String getFormattedSize(long size, String mbUnit, String gbUnit) {
        if (size >= GB) {
            return oneDecimal((double) size / GB) + " " + gbUnit;
        }
        return oneDecimal((double) size / MB) + " " + mbUnit;
    }

    private static String oneDecimal(double value) {
        String s = String.format(Locale.US, "%.1f", value);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Converts a size, in bytes or with a unit (B, KB, MB, GB, TB), to MB.
     *
     * @return the number of MB, e.g. "1536.0" for "1.5 GB"
     */
    public static String getTheSameUnitsSizeValue(String size) {
        String s = size.trim().toUpperCase(Locale.ENGLISH);
        long factor = 1;
        String[] units = {"TB", "GB", "MB", "KB", "B"};
        long[] factors = {1024L * GB, GB, MB, KB, 1};
        for (int i = 0; i < units.length; i++) {
            if (s.endsWith(units[i])) {
                factor = factors[i];
                s = s.substring(0, s.length() - units[i].length()).trim();
                break;
            }
        }
        double mb = Double.parseDouble(s.replace(',', '.')) * factor / MB;
        return String.valueOf(mb);
    }

    /**
     * @param duration milliseconds
     * @return the duration as m:ss, or h:mm:ss from one hour on
     */
    public static String getStringDuration(long duration) {
        long seconds = duration / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String getStringDuration(int duration) {
        return getStringDuration((long) duration);
    }

    // ---------------------------------------------------------------- urls

    /**
     * @return the protocol of the URL with its "://" (e.g. "https://"), or "" if there is none
     */
    public static String getProtocolFromUrl(String url) {
        int idx = url != null ? url.indexOf("://") : -1;
        return idx >= 0 ? url.substring(0, idx + 3) : "";
    }

    /**
     * @return the protocol and address of the URL without the path, e.g. "https://host:8080"
     */
    public static String extractAddressFromUrl(String url) {
        String protocol = getProtocolFromUrl(url);
        return protocol + extractAddressFromUrl(url, protocol);
    }

    /**
     * @param protocol the protocol the URL starts with, as given by getProtocolFromUrl
     * @return the address of the URL without protocol and path, e.g. "host:8080"
     */
    public static String extractAddressFromUrl(String url, String protocol) {
        String address = protocol != null && url.startsWith(protocol) ? url.substring(protocol.length()) : url;
        if (address.startsWith("://")) {
            address = address.substring(3);
        }
        int idx = address.indexOf('/');
        return idx >= 0 ? address.substring(0, idx) : address;
    }

    public static String removeProtocolFromUrl(String url) {
        int idx = url != null ? url.indexOf("://") : -1;
        return idx >= 0 ? url.substring(idx + 3) : url;
    }

    /**
     * @return the URL without its query
     */
    public static String removeParameters(String url) {
        int idx = url.indexOf('?');
        return idx >= 0 ? url.substring(0, idx) : url;
    }

    /**
     * Joins a server address and a path; a full URL is returned as it is.
     *
     * @return the URL, or null if url is null
     */
    public static String composeUrl(String serverUrl, String url) {
        if (url == null || url.indexOf("://") >= 0 || serverUrl == null) {
            return url;
        }
        if (serverUrl.endsWith("/") && url.startsWith("/")) {
            return serverUrl + url.substring(1);
        } else if (!serverUrl.endsWith("/") && !url.startsWith("/")) {
            return serverUrl + "/" + url;
        }
        return serverUrl + url;
    }

    /**
     * @return the decoded values of each query parameter of the URL
     */
    public static Map<String, Vector<String>> getUrlQueryParameters(String url) {
        Map<String, Vector<String>> params = new Hashtable<String, Vector<String>>();
        int idx = url.indexOf('?');
        if (idx < 0) {
            return params;
        }
        String query = url.substring(idx + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : split(query, "&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            Vector<String> values = params.get(name);
            if (values == null) {
                values = new Vector<String>();
                params.put(name, values);
            }
            values.addElement(value);
        }
        return params;
    }

    /**
     * @return the text encoded for a URL query or a form body (UTF-8)
     */
    public static String encodeURLString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * @return the URL with the values of its query parameters masked, for logging
     */
    public static String hideSensitiveDataInUrl(String url) {
        int idx = url.indexOf('?');
        if (idx < 0) {
            return url;
        }
        StringBuffer sb = new StringBuffer(url.substring(0, idx + 1));
        String[] pairs = split(url.substring(idx + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            sb.append(i > 0 ? "&" : "").append(eq >= 0 ? pairs[i].substring(0, eq + 1) + "***" : pairs[i]);
        }
        return sb.toString();
    }

    /**
     * @param firstRun the intro was not shown yet
     * @return the first-run and login page URL with the firstrun parameter
     */
    public static String getFirstRunAndLoginWebviewUrlWithParameters(String url, boolean firstRun) {
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "firstrun=" + firstRun;
    }

    /**
     * @return the text with the span set on the first occurrence of part
     */
    public static SpannableStringBuilder setTextWithSpan(String text, String part, Object span) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int start = text.indexOf(part);
        if (start >= 0) {
            sb.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}
