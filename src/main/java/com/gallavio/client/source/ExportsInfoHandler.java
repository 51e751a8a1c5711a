package com.gallavio.client.source;

import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encodes into one text column (the "exported" column of the metadata tables) the services an
 * item was exported (shared) to, and decodes it back. The value is a comma separated list of
 * service:time entries; an item shared by link has an entry for the "link" service. An item never
 * exported nor shared gets the empty string.
 */
public class ExportsInfoHandler {

    /** The service name used for an item shared by link. */
    public static final String LINK_SERVICE = "link";

    private static final String ENTRY_SEP = ",";
    private static final String TIME_SEP = ":";

    /**
     * @param exports service name (String) to export time (Long), or null
     * @param shared true when the item is shared by link
     * @return the encoded value, "" when there is nothing
     */
    public static String encode(Hashtable exports, boolean shared) {
        StringBuffer result = new StringBuffer();
        if (exports != null) {
            Enumeration keys = exports.keys();
            while (keys.hasMoreElements()) {
                Object service = keys.nextElement();
                Object time = exports.get(service);
                append(result, String.valueOf(service), time != null ? String.valueOf(time) : "0");
            }
        }
        if (shared && (exports == null || !exports.containsKey(LINK_SERVICE))) {
            append(result, LINK_SERVICE, "0");
        }
        return result.toString();
    }

    /**
     * Returns the names of the services in an encoded value (empty for "" or null).
     */
    public static String[] decodeServices(String encoded) {
        Vector<String> services = new Vector<String>();
        if (StringUtil.isNotNullNorEmpty(encoded)) {
            String[] entries = StringUtil.split(encoded, ENTRY_SEP);
            for (String entry : entries) {
                int sep = entry.lastIndexOf(TIME_SEP);
                String service = sep >= 0 ? entry.substring(0, sep) : entry;
                if (service.length() > 0) {
                    services.add(service);
                }
            }
        }
        return services.toArray(new String[services.size()]);
    }

    private static void append(StringBuffer result, String service, String time) {
        if (result.length() > 0) {
            result.append(ENTRY_SEP);
        }
        result.append(service).append(TIME_SEP).append(time);
    }
}
