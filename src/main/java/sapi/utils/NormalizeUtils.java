/*
 * Builds a body of the form {"ids":[...]} from contact id strings, inserting each id unquoted and
 * returning null for a null array.
 */
package sapi.utils;

public class NormalizeUtils {

    public static String normalizeContactIdsString(String[] ids) {
        String result;

        if (ids == null) {
            result = null;
        } else {
            StringBuilder idsArray = new StringBuilder();

            idsArray.append("{\"ids\":[");

            // Ids are appended verbatim with a comma each, so {"1","2"} gives {"ids":[1,2,,
            // trimmed to {"ids":[1,2]}, while an empty array gives {"ids":[]}.
            for (String id : ids) {
                idsArray.append(id).append(",");
            }

            String normalizedIds = idsArray.toString();
            // Drop the trailing comma, if any ids were appended
            if (ids.length > 0) {
                normalizedIds = normalizedIds.substring(0, normalizedIds.length() - 1);
            }
            result = normalizedIds.concat("]}");
        }

        return result;
    }
}
